package com.seldetra.sshserver;

import java.util.Comparator;

final class ConfigNameComparator implements Comparator {

	final DataAccess owner;

	ConfigNameComparator(DataAccess dataAccess) {
		owner = dataAccess;
	}

	/**
	 * Orders configs by name, ignoring case. Throws for an element that is not a ServerConfig, or
	 * for a null element or name.
	 */
	public final int compare(Object obj1, Object obj2) {
		
		ServerConfig obj1conv = (ServerConfig) obj1;
		ServerConfig obj2conv = (ServerConfig) obj2;
		
		String s1 = obj1conv.name;
        String s2 = obj2conv.name;
		
		return s1.compareToIgnoreCase(s2);
	}
}
