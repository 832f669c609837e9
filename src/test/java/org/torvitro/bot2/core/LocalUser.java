package org.torvitro.bot2.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A remote user of the network stand-in (localim.LocalCommLib), for the tests; also builds the
 * DialogManager settings those tests share.
 */
public class LocalUser {
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	public LocalUser(String screenName) throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("localim.port"));
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		out.println(screenName);
	}

	public void say(String line) {
		out.println(line);
	}

	public String read() throws IOException {
		return in.readLine();
	}

	/**
	 * Says a line and reads the answer, then waits a little: a dialog drops what arrives while
	 * its line processor is still busy.
	 */
	public String ask(String line) throws Exception {
		say(line);
		String answer = read();
		Thread.sleep(200);
		return answer;
	}

	/**
	 * Settings for one CommPort "local" on the stand-in, at a free loopback port and pinging every
	 * second, whose default line processor is bound as "default".
	 */
	public static DMConfig config(String logDir, int dialogTimeout, String defaultLibPath, String adminID) throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("localim.port", Integer.toString(s.getLocalPort()));
		s.close();
		DMConfig conf = new DMConfig(dialogTimeout, 1, logDir, adminID, "#admin");
		conf.addCPConfig(conf.new CPConfig("local", "bot2", "", "localim.LocalCommLib", 1));
		conf.addLPConfig(conf.new LPConfig("default", defaultLibPath));
		conf.addLPConfig(conf.new LPConfig("test", TestLineProc.class.getName()));
		conf.addLPConfig(conf.new LPConfig("path", ClassLoader.getSystemResource("PathLineProc.class").getPath()));
		conf.addDBConfig(conf.new DBConfig("local", "default"));
		return conf;
	}
}
