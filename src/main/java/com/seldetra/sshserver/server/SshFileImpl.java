package com.seldetra.sshserver.server;

import com.seldetra.sshserver.UserAccount;

import java.io.File;

import org.apache.sshd.server.filesystem.NativeSshFile;

/**
 * A native file of the user's file system view that keeps the account it was made for.
 */
public class SshFileImpl extends NativeSshFile {

	final UserAccount account;

	protected SshFileImpl(String fileName, File file, String userName, UserAccount account) {
		super(fileName, file, userName);
		this.account = account;
	}

	public static String buildPath(String rootDir, String currDir, String fileName, boolean caseInsensitive) {
		return getPhysicalName(rootDir, currDir, fileName, caseInsensitive);
	}
}
