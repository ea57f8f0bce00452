/*
 * run handles the optional login, then starts the shell process. A pump thread copies shell output
 * to the socket, turning LF into CR LF, while run passes the client's bytes through readData into
 * the shell's input. Whichever side ends first calls close, which closes the socket and destroys
 * the process, and that ends the other side.
 */
package com.seldetra.sshserver.telnet;

import com.seldetra.sshserver.ServerConfig;
import com.seldetra.sshserver.TelnetServer;
import com.seldetra.sshserver.UserAccount;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * One telnet client: optional login against the config's users, then a shell process whose input
 * is what the client types (telnet negotiation left out) and whose output goes back to the client.
 */
public final class ClientConnectionThread extends Thread {

	/**
	 * Telnet command bytes; the range from WILL 251 to DONT 254 also covers WONT and DO, and each
	 * of these is followed by one option byte.
	 */
	private static final int IAC = 255, SB = 250, SE = 240, WILL = 251, DONT = 254;

	final TelnetServer owner;
	final Socket socket;
	final String ip;
	Process process = null;

	private InputStream in;
	/**
	 * Whether the last raw byte read was CR, so that a following LF or NUL is dropped.
	 */
	private boolean lastCr = false;

	public ClientConnectionThread(TelnetServer owner, Socket socket) {
		this.owner = owner;
		this.socket = socket;
		// Read once, so every status message for this client carries its address.
		this.ip = socket.getInetAddress().getHostAddress();
	}

	public final void run() {
		owner.sendUpdate("New connection...", ip);
		try {
			in = socket.getInputStream();
			final OutputStream out = socket.getOutputStream();
			ServerConfig config = owner.config;

			// With no accounts configured, the shell starts without any login prompt.
			if (config.userList.size() > 0) {
				out.write("login: ".getBytes());
				out.flush();
				String username = readLine();
				out.write("Password: ".getBytes());
				out.flush();
				String password = readLine();
				boolean authorized = false;
				// Only accounts with password login enabled can match, and both name and password
				// must match exactly.
				for (UserAccount ua : config.userList)
					if (ua.passwordEnabled && ua.username.equals(username) && ua.password.equals(password))
						authorized = true;
				if (!authorized) {
					out.write("\r\nLogin incorrect\r\n".getBytes());
					out.flush();
					owner.sendError("Authorization (password) from '" + username + "' refused, wrong login...", ip);
					close();
					return;
				}
				owner.sendUpdate("Authorization (password) from '" + username + "'...", ip);
			}

			ArrayList<String> command = new ArrayList<String>();
			command.add(config.rootShell ? config.shellPath : config.fallbackShell);
			// Arguments are split on single spaces and empty pieces are dropped, so "-i  -l" gives
			// "-i" and "-l".
			for (String arg : (config.rootShell ? config.shellArgs : config.fallbackArgs).split(" "))
				if (arg.length() > 0)
					command.add(arg);
			try {
				// Merges the shell's error output into its normal output, so the pump sends both
				// to the client.
				process = new ProcessBuilder(command).redirectErrorStream(true).start();
			} catch (IOException e) {
				owner.sendError("Error starting shell: " + e.getMessage(), ip);
				close();
				return;
			}

			final InputStream shellOut = process.getInputStream();
			Thread pump = new Thread() {
				public void run() {
					byte[] buffer = new byte[4096];
					try {
						int n;
						while ((n = shellOut.read(buffer)) > 0) {
							for (int i = 0; i < n; i++) {
								// Terminal clients expect CR LF line ends, so "a\nb" goes out as
								// "a\r\nb".
								if (buffer[i] == '\n')
									out.write('\r');
								out.write(buffer[i]);
							}
							out.flush();
						}
					} catch (IOException e) {
					}
					// Shell output has ended, so the socket is closed, which also ends the read
					// loop in run.
					close();
				}
			};
			pump.start();

			OutputStream shellIn = process.getOutputStream();
			int c;
			while ((c = readData()) >= 0) {
				shellIn.write(c);
				// Flushes at each newline or when the client has nothing more waiting, so typed
				// keys reach the shell without waiting for a full buffer.
				if (c == '\n' || in.available() == 0)
					shellIn.flush();
			}
		} catch (IOException e) {
		}
		close();
		owner.sendUpdate("Connection closed...", ip);
	}

	/**
	 * Closes the client's socket and ends its shell.
	 */
	public final void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		// Still null when the login fails, so in that case only the socket is closed.
		if (process != null)
			process.destroy();
	}

	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		// The line ends at LF, which readData also returns for CR; the LF itself is not kept.
		while ((c = readData()) >= 0 && c != '\n')
			line.append((char) c);
		return line.toString();
	}

	/**
	 * The next byte the client typed, -1 at the end: IAC sequences are skipped, a literal IAC IAC
	 * gives 255, and CR LF or CR NUL give LF.
	 */
	private int readData() throws IOException {
		while (true) {
			int c = in.read();
			if (c < 0)
				return -1;
			// Example: "ls\r\n" gives l, s, then LF for the CR, and the LF after the CR is
			// skipped.
			boolean afterCr = lastCr;
			lastCr = c == '\r';
			if (c == IAC) {
				int command = in.read();
				if (command == IAC)
					return IAC;
				// An option negotiation loses its option byte; a subnegotiation is skipped up to
				// IAC SE.
				if (command >= WILL && command <= DONT)
					in.read();
				else if (command == SB)
					while ((c = in.read()) >= 0 && !(c == IAC && in.read() == SE))
						;
				// End of stream right after IAC ends the input.
				if (command < 0)
					return -1;
				continue;
			}
			if (afterCr && (c == '\n' || c == 0))
				continue;
			return c == '\r' ? '\n' : c;
		}
	}
}
