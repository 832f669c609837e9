/*
 * Points Log at a new logs folder before each test and calls Log.shutdown after it. Log's state is
 * static, so shutting down stops the flusher thread and writes pending entries before the next
 * test starts. Each test sets its own flush interval for the same reason.
 */
package org.torvitro.nukeutils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	@Before
	public void setUp() {
		dir = new File(tmp.getRoot(), "logs");
		Log.setWorkingDirectory(dir.getPath());
	}

	@After
	public void tearDown() {
		Log.shutdown();
	}

	private String read(String name) throws IOException {
		File f = new File(dir, name);
		// A log that has not been flushed yet has no file. Reading that as empty lets the polls
		// wait for the first write.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void flushWritesTimeStampedEntriesAndCloseWritesPendingOnes() throws Exception {
		Log.setTimeBetweenFlushes(1);
		Log log = new Log("a.commlog");
		log.logEntry("first");
		// Polls up to 3 s (30 × 100 ms) for the one-second flusher to write.
		for (int i = 0; i < 30 && read("a.commlog").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(read("a.commlog").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tfirst\\R"));

		Log.shutdown();
		// After shutdown, the next logEntry starts a new flusher that waits 600 s, so "second"
		// stays pending until close.
		Log.setTimeBetweenFlushes(600);
		log.logEntry("second");
		assertFalse(read("a.commlog").contains("second"));
		log.close();
		assertTrue(read("a.commlog").endsWith("\tsecond" + System.lineSeparator()));
		// Left pending after close. The @After shutdown writes it out, because logEntry puts the
		// log back on the waiting set.
		log.logEntry("after close");
	}

	@Test
	public void logsAgainAfterShutdown() throws Exception {
		Log.setTimeBetweenFlushes(600);
		Log log = new Log("b.botlog");
		log.logEntry("before");
		// shutdown writes out pending entries at once, without waiting for the 600-second flusher.
		Log.shutdown();
		assertTrue(read("b.botlog").contains("before"));

		Log.setTimeBetweenFlushes(1);
		log.logEntry("after");
		for (int i = 0; i < 30 && !read("b.botlog").contains("after"); i++) {
			Thread.sleep(100);
		}
		assertTrue(read("b.botlog").contains("after"));
	}
}
