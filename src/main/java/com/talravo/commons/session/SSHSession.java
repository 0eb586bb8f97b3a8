package com.talravo.commons.session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Password SSH session to an HMC, VIOS or NIM master; one exec channel per command.
 */
public class SSHSession implements ISession {
	/**
	 * Milliseconds. It bounds the connect and channel handshakes only, not how long a command may
	 * run.
	 */
	private static final int TIMEOUT = 30000;

	private Session session;
	private String host;

	public void login(String host, int port, String user, String password) throws Exception {
		// Any earlier session is closed first, so logging in again on the same object leaves no
		// connection open behind it.
		disconnect();
		this.host = host;
		Session s = new JSch().getSession(user, host, port);
		s.setPassword(password);
		s.setConfig("StrictHostKeyChecking", "no");
		s.connect(TIMEOUT);
		// Assigned only after connect succeeds, so after a failed login isConnected reports false.
		session = s;
	}

	public String getHost() {
		return host;
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	@Override
	public void disconnect() {
		if (session != null) {
			session.disconnect();
		}
	}

	/** Whole output of the command: stdout, then stderr (so HMC error text reaches the caller). */
	public String execCmd(String cmd) throws Exception {
		String[] out = run(cmd);
		// The two streams are joined without a separator.
		return out[0] + out[1];
	}

	/** Non-blank lines of execCmd. */
	public ArrayList<String> execute(String cmd) throws Exception {
		return lines(execCmd(cmd));
	}

	/** Non-blank lines of stdout. */
	public ArrayList<String> getStandardOutput(String cmd) throws Exception {
		return lines(run(cmd)[0]);
	}

	/** One map per stdout line "k=v,k=v,..." ("..." quoted values may hold commas). */
	public ArrayList<Map<String, String>> getMap(String cmd) throws Exception {
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (String line : getStandardOutput(cmd)) {
			Map<String, String> map = new LinkedHashMap<String, String>();
			// Splits on commas followed by an even number of quotes, that is, commas outside
			// quotes. For example, a=1,"b=x,y",c=2 yields three pairs, and b maps to x,y.
			for (String pair : line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
				// Quotes are removed only after splitting. The limit of 2 keeps any '=' inside the
				// value, and a piece with no '=' is skipped.
				String[] kv = pair.replace("\"", "").split("=", 2);
				if (kv.length == 2) {
					map.put(kv[0].trim(), kv[1].trim());
				}
			}
			// A line with no key=value pair adds no map.
			if (!map.isEmpty()) {
				result.add(map);
			}
		}
		return result;
	}

	/** Starts the command and returns at once; its output is dropped. */
	public void execCmdBack(String cmd) throws Exception {
		// Requires a prior successful login, because session is null before one.
		ChannelExec c = (ChannelExec) session.openChannel("exec");
		c.setCommand(cmd);
		c.setOutputStream(OutputStream.nullOutputStream());
		c.setErrStream(OutputStream.nullOutputStream());
		// The channel is left open, so the command keeps running after this method returns.
		c.connect(TIMEOUT);
	}

	/** Runs the command to its end; its output is not needed. */
	public void excuteForLinked(String cmd) throws Exception {
		run(cmd);
	}

	private String[] run(String cmd) throws Exception {
		ChannelExec c = (ChannelExec) session.openChannel("exec");
		try {
			c.setCommand(cmd);
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			// Set before connect, so no early stderr bytes are lost.
			c.setErrStream(err);
			InputStream in = c.getInputStream();
			c.connect(TIMEOUT);
			// Blocks until the remote command closes stdout. There is no read timeout.
			String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// stderr may still be arriving: wait (briefly) for the channel to close
			for (int i = 0; i < 400 && !c.isClosed(); i++) {
				Thread.sleep(5);
			}
			return new String[] { out, err.toString(StandardCharsets.UTF_8) };
		} finally {
			// Runs on success and on failure alike; only the channel is closed, and the session
			// stays open for the next command.
			c.disconnect();
		}
	}

	private static ArrayList<String> lines(String text) {
		ArrayList<String> result = new ArrayList<String>();
		// Handles both LF and CRLF line ends.
		for (String line : text.split("\r?\n")) {
			if (!line.isBlank()) {
				result.add(line);
			}
		}
		return result;
	}
}
