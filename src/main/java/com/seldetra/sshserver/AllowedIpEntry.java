package com.seldetra.sshserver;

import java.io.Serializable;

/**
 * One allowed client address prefix of a server's IP restriction.
 */
public final class AllowedIpEntry implements Serializable {

	public String address = "";

	public AllowedIpEntry(String address) {
		this.address = address;
	}
}
