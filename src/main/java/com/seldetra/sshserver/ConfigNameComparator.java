/*
 * Orders ServerConfig objects by name, ignoring case. The DataAccess owner is stored, but compare
 * never reads it.
 */
package com.seldetra.sshserver;

import java.util.Comparator;

final class ConfigNameComparator implements Comparator {

	final DataAccess owner;

	ConfigNameComparator(DataAccess dataAccess) {
		owner = dataAccess;
	}

	public final int compare(Object obj1, Object obj2) {
		return ((ServerConfig) obj1).name.compareToIgnoreCase(((ServerConfig) obj2).name);
	}
}
