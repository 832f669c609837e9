/*
 * Each test starts a DialogManager through LocalUser.config, with TestLineProc as the default
 * processor, and drives it from LocalUser clients. Some tests call stop() before reading the log
 * files in the temporary folder, so that entries are on disk first. @After then calls stop() again
 * on the same manager.
 */
package org.torvitro.bot2.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DialogManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DialogManager dm;

	private DialogManager start(int dialogTimeout, String adminID) throws Exception {
		dm = new DialogManager(LocalUser.config(tmp.getRoot().getPath(), dialogTimeout, TestLineProc.class.getName(), adminID));
		return dm;
	}

	@After
	public void stop() throws Exception {
		dm.shutdown();
		dm.join(5000);
	}

	/**
	 * Reads a log by its file name, such as local~alice.botlog, from the folder given as the log
	 * directory.
	 */
	private String log(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	@Test
	public void eachUserGetsOwnDialogAnsweredByDefaultLineProc() throws Exception {
		start(300, "test");
		LocalUser alice = new LocalUser("alice");
		LocalUser bob = new LocalUser("bob");
		alice.say("hello");
		// The identity is the port name, '~' and the screen name. The default processor counts as
		// the last one loaded.
		assertEquals("echo hello from local~alice last=default", alice.read());
		bob.say("hi");
		assertEquals("echo hi from local~bob last=default", bob.read());
		assertEquals(2, dm.getConversations().size());
		stop();
		assertTrue(log("local~alice.botlog").contains("alice\t\thello"));
		assertTrue(log("local~alice.botlog").contains("local\t\techo hello"));
		assertTrue(log("local.commlog").contains("Connection established to bot2:LocalIM"));
	}

	@Test
	public void idleDialogIsPurgedAndPortKeepsPinging() throws Exception {
		// A one-second dialog timeout lets the purge happen within the poll below, which waits up
		// to 6 s (60 × 100 ms).
		start(1, "test");
		LocalUser alice = new LocalUser("alice");
		alice.say("hello");
		alice.read();
		assertTrue(dm.getConversations().contains("local~alice"));
		for (int i = 0; i < 60 && !dm.getConversations().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(dm.getConversations().isEmpty());
		stop();
		// The config pings every second, so at least one ping should be logged.
		assertTrue(log("local.commlog").contains("Sending ping."));
	}

	@Test
	public void warningReachesOnlyAnExistingDialog() throws Exception {
		start(300, "test");
		LocalUser bob = new LocalUser("bob");
		// bob has no dialog yet, and his warning must not create one. The count of 1 below shows
		// that only alice's dialog exists.
		bob.say("/warn");
		LocalUser alice = new LocalUser("alice");
		alice.ask("hello");
		alice.say("/warn");
		// bob's warning and alice's each add 10 to the port's single level, so alice sees 20 even
		// though bob's warning got no answer.
		assertEquals("warned 20", alice.read());
		assertEquals(1, dm.getConversations().size());
		stop();
		assertTrue(log("local.commlog").contains("Received warning. Level now at 20%"));
	}

	@Test
	public void lineProcsLoadByBindIDAndRememberTheLastOne() throws Exception {
		start(300, "test");
		LocalUser alice = new LocalUser("alice");
		// A bind ID that is not in the config gives false and leaves the last loaded processor as
		// it was.
		assertEquals("loaded false last=default", alice.ask("load nosuch"));
		assertEquals("loaded true last=default", alice.ask("load test"));
		// Each reply shows the processor that was in place before the load. test replaced default,
		// then default replaced test, then path replaced default.
		assertEquals("loaded true last=test", alice.ask("load default"));
		// "path" is bound to the file path of PathLineProc.class, so a processor can also be
		// loaded from a class file.
		assertEquals("loaded true last=default", alice.ask("load path"));
		assertEquals("echo hi from local~alice last=default", alice.ask("hi"));
	}

	@Test
	public void adminEscapeLoadsAdminLineProcOrSaysItFailed() throws Exception {
		start(300, "test");
		LocalUser alice = new LocalUser("alice");
		// With admin ID "test", the escape switches to TestLineProc without a reply, so the first
		// answer is to "hello".
		alice.say("#admin");
		alice.say("hello");
		assertEquals("echo hello from local~alice last=default", alice.read());
		stop();
		// A second manager whose admin ID is unbound. The escape then gets a failure notice and is
		// also echoed as an ordinary line.
		start(300, "nosuch");
		LocalUser bob = new LocalUser("bob");
		bob.say("#admin");
		assertEquals("Failed to load administrative line processor.", bob.read());
		assertEquals("echo #admin from local~bob last=default", bob.read());
	}

	@Test
	public void longReplyGoesOutAsBigBlockSplitBeforeSpaces() throws Exception {
		start(300, "test");
		LocalUser alice = new LocalUser("alice");
		// A reply of at least 2100 characters is sent as pieces between start and end banner
		// lines.
		alice.say("long 2100");
		assertEquals("=== Starting Big Block Transmition ===", alice.read());
		StringBuffer whole = new StringBuffer();
		String line;
		while (!(line = alice.read()).startsWith("=== Ending")) {
			assertTrue(line.length() <= 1024);
			// Every piece after the first begins with the space it was split before, so joining
			// the pieces restores the text exactly.
			assertTrue(whole.length() == 0 || line.startsWith(" "));
			whole.append(line);
		}
		assertTrue(whole.length() >= 2100);
		assertTrue(whole.toString().matches("(word\\d+ )+"));
	}

	@Test
	public void dialogsInitiateMirrorAndInterject() throws Exception {
		start(300, "test");
		LocalUser alice = new LocalUser("alice");
		LocalUser bob = new LocalUser("bob");
		// Gives both connections time to register their screen names before alice addresses bob.
		Thread.sleep(300);
		alice.say("initiate local bob hi bob");
		assertEquals("hi bob", bob.read());
		assertEquals("conversations [local~alice, local~bob]", alice.read());
		// Lets alice's processor finish its work, since a dialog drops lines that arrive while it
		// is busy.
		Thread.sleep(200);
		assertEquals("bound true", alice.ask("bind local~bob"));
		bob.say("how are you");
		// Once bound, alice gets a copy of each line bob's dialog receives (rec) and sends (snd).
		assertEquals("local~bob :: (rec) how are you", alice.read());
		assertEquals("local~bob :: (snd) echo how are you from local~bob last=default", alice.read());
		assertEquals("echo how are you from local~bob last=default", bob.read());
		alice.say("interject local~bob psst");
		assertEquals("psst", bob.read());
	}
}
