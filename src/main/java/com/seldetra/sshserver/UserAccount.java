/*
 * Holds one login's settings and is Serializable, so it can be written with the configs. The
 * constructor sets only name and password; every other field keeps its default: password login on,
 * key login off, all forwarding off, root "/".
 */
package com.seldetra.sshserver;

import java.io.Serializable;

/**
 * One login of a server. publicKeyType 0 is RSA, 1 is DSA.
 */
public final class UserAccount implements Serializable {

	public String username = "";
	public String password = "";
	public boolean passwordEnabled = true;

	public boolean publicKeyEnabled = false;
	public String publicKeyPath = "";
	public int publicKeyType = 0;

	public boolean connectAllowed = false;
	public boolean agentForwarding = false;
	public boolean x11Forwarding = false;
	public boolean listenAllowed = false;

	public String rootDir = "/";

	public UserAccount(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
