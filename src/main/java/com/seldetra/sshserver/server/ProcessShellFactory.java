/*
 * Hands sshd's process shell factory one array made of the command followed by its arguments.
 */
package com.seldetra.sshserver.server;

/**
 * sshd's process shell factory for one command line.
 */
public class ProcessShellFactory extends org.apache.sshd.server.shell.ProcessShellFactory {

	public ProcessShellFactory(String command, String... args) {
		super(commandLine(command, args));
	}

	/**
	 * ("/bin/sh", "-i") gives ["/bin/sh", "-i"]; with no arguments the array holds only the
	 * command.
	 */
	private static String[] commandLine(String command, String[] args) {
		String[] line = new String[args.length + 1];
		line[0] = command;
		System.arraycopy(args, 0, line, 1, args.length);
		return line;
	}
}
