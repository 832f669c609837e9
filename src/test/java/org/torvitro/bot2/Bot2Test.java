/*
 * Each test writes a small config XML into a temporary folder, then passes it to run with -C,
 * together with console input and other options. run merges the child's stdout and stderr into one
 * string, and the test fails if the child has not exited within 20 seconds. The assertions check
 * the startup text, how verbosity changes the output, and the messages printed for bad options or
 * a bad config.
 */
package org.torvitro.bot2;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts Bot2 in its own JVM, since it reads the console and ends with System.exit.
 */
public class Bot2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Launches the java binary of the running JVM with the test's own class path, so Bot2 and its
	 * libraries resolve as they do in the tests.
	 */
	private String run(String input, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Bot2.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets error messages be compared whole, with assertEquals.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		in.write(input.getBytes());
		// Closing stdin after writing all input gives the child end-of-stream after the last
		// scripted command.
		in.close();
		assertTrue("Bot2 did not exit", p.waitFor(20, TimeUnit.SECONDS));
		return new String(p.getInputStream().readAllBytes());
	}

	/**
	 * AnsiColor is off and the log directory is the temporary folder. The verbosity is inserted as
	 * given, so a test can write an out-of-range value such as 7.
	 */
	private String config(String verbosity) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<Bot><AnsiColor>FALSE</AnsiColor><DefaultVerbosity>" + verbosity
				+ "</DefaultVerbosity><DialogTimeout>300</DialogTimeout><LogFlushDelay>5</LogFlushDelay>"
				+ "<LogWorkingDir>" + tmp.getRoot() + "</LogWorkingDir>"
				+ "<AdminLineProcBindID Escape=\"#admin\">admin</AdminLineProcBindID></Bot>").getBytes());
		return f.getPath();
	}

	@Test
	public void startsSetsVerbosityRebootsAndQuits() throws Exception {
		// With -c the banner is expected to carry color escape codes, even though the config sets
		// AnsiColor to FALSE. Empty input closes stdin at once.
		String out = run("", "-c", "-C", config("3"));
		assertTrue(out, out.contains("\033[32mDriver\033[37m: Bot successfully loaded."));
		assertTrue(out, out.contains("Type '\033[35mR\033[37m' to reboot the bot core."));
		// silent at the start, then V 2 shows the reboot, which reads the silent config again
		assertEquals("Core: Initating master shutdown.", run("V 2\nR\nQ\n", "-C", config("0")).trim());
	}

	@Test
	public void badCommandLineOrConfigStops() throws Exception {
		// The expected start of the usage text also lists the accepted options.
		assertTrue(run("", "-x").startsWith("usage:  Bot2 [-c] [-C path] [-V {0..4}]"));
		assertTrue(run("", "-V").startsWith("usage:"));
		// A -V value of 9 is rejected with the same message as a bad verbosity in the config file.
		assertEquals("Invalid verbosity in config file!", run("", "-C", config("3"), "-V", "9").trim());
		assertEquals("Invalid verbosity in config file!", run("", "-C", config("7")).trim());
		// The message names BotConf.xml rather than the path that was actually given.
		assertEquals("Error in BotConf.xml Unable to access configuration file!",
				run("", "-C", new File(tmp.getRoot(), "nosuch.xml").getPath()).trim());
	}
}
