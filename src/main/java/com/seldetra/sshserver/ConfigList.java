/*
 * Serializable holder for a list of ServerConfig entries, which the constructor creates empty.
 */
package com.seldetra.sshserver;

import java.io.Serializable;
import java.util.ArrayList;

public final class ConfigList implements Serializable {

	public ArrayList<ServerConfig> configs;

	public ConfigList() {
		this.configs = new ArrayList<ServerConfig>();
	}

}
