/*
 * Stand-in for an instant-messaging network, which can't be had here: a plain CommLib that
 * listens on the loopback address. Each TCP client is one remote user; its first line is its
 * screen name, each later line one IM to the bot, and a line "/warn" warns the bot. The port is
 * the system property localim.port (5190 when unset).
 */
package localim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torvitro.bot2.commlib.CommLib;
import org.torvitro.bot2.commlib.CommLibCallback;
import org.torvitro.bot2.core.IM;

public class LocalCommLib implements CommLib {
	private CommLibCallback callback;
	private String login;
	private ServerSocket server;
	private List<Socket> sockets = new ArrayList<Socket>();
	private Map<String, PrintWriter> users = new HashMap<String, PrintWriter>();
	private int warningLevel = 0;

	public void bindCallback(CommLibCallback cb) {
		callback = cb;
	}

	public boolean connect(String login, String password) {
		this.login = login;
		try {
			server = new ServerSocket(Integer.getInteger("localim.port", 5190), 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			return false;
		}
		daemon("localim accept", new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						synchronized (sockets) {
							sockets.add(s);
						}
						daemon("localim user", new Runnable() {
							public void run() {
								serve(s);
							}
						});
					}
				} catch (IOException e) {
					// the listening socket was closed by disconnect
				}
			}
		});
		return true;
	}

	private void serve(Socket s) {
		String screenName = null;
		PrintWriter out = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			out = new PrintWriter(s.getOutputStream(), true, java.nio.charset.StandardCharsets.UTF_8);
			screenName = in.readLine();
			if (screenName == null || screenName.trim().isEmpty()) {
				return;
			}
			screenName = screenName.trim();
			synchronized (users) {
				users.put(screenName, out);
			}
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("/warn")) {
					synchronized (this) {
						warningLevel = Math.min(100, warningLevel + 10);
					}
					callback.handleWarn(screenName);
				} else {
					callback.handleIM(new IM(screenName, line));
				}
			}
		} catch (IOException e) {
			// the user went away, or disconnect closed the socket
		} finally {
			synchronized (users) {
				if (screenName != null && users.get(screenName) == out) {
					users.remove(screenName);
				}
			}
			synchronized (sockets) {
				sockets.remove(s);
			}
			close(s);
		}
	}

	public void disconnect() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
		}
		synchronized (sockets) {
			for (Socket s : sockets) {
				close(s);
			}
			sockets.clear();
		}
	}

	public void sendMessage(IM message) {
		send(message.screenName, message.message);
	}

	public void sendWarning(String screenName, boolean anonymous) {
		send(screenName, anonymous ? "*** You were warned anonymously ***" : "*** You were warned by " + login + " ***");
	}

	private void send(String screenName, String line) {
		PrintWriter out;
		synchronized (users) {
			out = users.get(screenName);
		}
		if (out == null) {
			callback.handleError("No user named " + screenName + " is connected.");
		} else {
			out.println(line);
		}
	}

	public synchronized String getWarningLevel() {
		return Integer.toString(warningLevel);
	}

	public String identifyProtocal() {
		return "LocalIM";
	}

	public void doPing() {
		// nothing to keep alive on loopback
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}
}
