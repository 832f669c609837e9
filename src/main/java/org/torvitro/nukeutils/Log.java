package org.torvitro.nukeutils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A log file named by its owner, kept in the working directory. Entries are time-stamped and
 * buffered; a shared daemon writes them out every few seconds, and close() and shutdown() write
 * out what is pending. Logging after a shutdown starts the daemon again.
 */
public class Log {
	private static int timeBetweenFlushes = 5; //seconds
	private static String workingDirectory = ".";
	private static Set waiting = new HashSet(); //logs with unwritten entries
	private static Thread flusher;

	private File file;
	private StringBuffer pending = new StringBuffer();

	public Log(String name) {
		file = new File(workingDirectory, name);
	}

	public static synchronized void setTimeBetweenFlushes(int seconds) {
		timeBetweenFlushes = seconds;
	}

	public static synchronized void setWorkingDirectory(String dir) {
		workingDirectory = dir;
		new File(dir).mkdirs();
	}

	public void logEntry(String entry) {
		synchronized (Log.class) {
			pending.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
					.append("\t").append(entry).append(System.lineSeparator());
			waiting.add(this);
			if (flusher == null) {
				flusher = new Thread("Log flusher") {
					public void run() {
						try {
							while (true) {
								Thread.sleep(1000L * Math.max(1, timeBetweenFlushes));
								synchronized (Log.class) {
									if (flusher != this) {
										return;
									}
									flushAll();
								}
							}
						} catch (InterruptedException e) {
							// stopped by shutdown
						}
					}
				};
				flusher.setDaemon(true);
				flusher.start();
			}
		}
	}

	/**
	 * Writes out this log's pending entries.
	 */
	public void close() {
		synchronized (Log.class) {
			waiting.remove(this);
			flush();
		}
	}

	/**
	 * Writes out every pending entry and stops the flushing daemon.
	 */
	public static synchronized void shutdown() {
		if (flusher != null) {
			flusher.interrupt();
			flusher = null;
		}
		flushAll();
	}

	private static synchronized void flushAll() {
		Iterator it = waiting.iterator();
		while (it.hasNext()) {
			((Log) it.next()).flush();
		}
		waiting.clear();
	}

	private void flush() {
		if (pending.length() == 0) {
			return;
		}
		try {
			FileWriter fw = new FileWriter(file, true);
			fw.write(pending.toString());
			fw.close();
		} catch (IOException e) {
			VerboseConsole.println(VerboseConsole.RED_TEXT() + "Log" + VerboseConsole.GRAY_TEXT()
					+ ": Unable to write " + file.getPath(), VerboseConsole.CRITICAL);
		}
		pending.setLength(0);
	}
}
