/*
 * Serializable set of settings for one configured service. ServerManager chooses the service from
 * type ("ssh1", "dydns1" or "telnet1"), and the other classes read the public fields directly.
 * There are three constructors, and each fills a different group of fields, leaving every other
 * field at its declared default. The first sets timeouts, session limits, shell and authentication
 * switches. The second sets port, IP filtering, vibration, respawn and keystore settings. The
 * third sets the dynamic DNS host, URL, port, credentials and interval.
 */
package com.seldetra.sshserver;

import java.io.Serializable;
import java.util.ArrayList;

public final class ServerConfig implements Serializable {

	public boolean enabled = false;

	/**
	 * Copied into every status broadcast as server_uniqueid.
	 */
	public String uniqueId = "";
	/**
	 * Sent as server_name in broadcasts. ConfigNameComparator sorts on this field, ignoring case.
	 */
	public String name = "";
	/**
	 * ServerManager compares this with "ssh1", "dydns1" and "telnet1". Any other value creates no
	 * service, and start and stop then return false.
	 */
	public String type = "";
	public boolean autoRestart = false;
	public String bindAddress = "";

	
	public boolean startOnBoot = false;

	public boolean keepAwake = false;
	public boolean logEnabled = true;

	public boolean reuseAddress = true;
	public boolean keepAliveEnabled = false;

	public int connectionTimeout = 2000;
	public int idleTimeout = 600;
	public int sessionTimeout = 600;
	public int maxSessions = 20;
	public int bufferKb = 64;

	/**
	 * When false, sendError and sendUpdate broadcast nothing. error_stop broadcasts are sent
	 * anyway.
	 */
	public boolean notify = true;
	/**
	 * Blocks only broadcasts with data_type "update"; error broadcasts still go out.
	 */
	public boolean suppressUpdates = false;
	public boolean verbose = false;
	public boolean debug = false;

	/**
	 * When true, ServerLoop accepts only clients whose address matches an entry in allowedIps.
	 */
	public boolean ipFilterEnabled = false;

	/**
	 * Read by ServerLoop only while ipFilterEnabled is true. An empty list then rejects every
	 * client.
	 */
	public ArrayList<AllowedIpEntry> allowedIps = new ArrayList<AllowedIpEntry>(); 
	public ArrayList<UserAccount> userList = new ArrayList<UserAccount>();
	public ArrayList extraEntries = new ArrayList();
	
	public boolean allowPassword = true;
	public boolean allowKey = true;
	public boolean allowShell = true;
	public boolean sftpEnabled = true;
	public boolean scpEnabled = true;
	public int maxAuthRequests = 20;

	public boolean rootShell = false;
	public String shellPath = "/system/bin/sh";
	public String shellArgs = "-i";

	/**
	 * ServerLoop binds to this port. The first and third constructors leave it at 2000.
	 */
	public int port = 2000;
	/**
	 * Makes ServerLoop build a TLS server socket with either the built-in keystore or the keystore
	 * at keystorePath.
	 */
	public boolean useSsl = false;
	/**
	 * When true, the keystore fields below are ignored and the bundled key store resource is
	 * loaded.
	 */
	public boolean useBuiltinKeystore = true;
	public String keystorePath = "";
	/**
	 * ServerLoop loads the store as PKCS12 when this is 1 and as BKS for any other value,
	 * including the default 0.
	 */
	public int keystoreType = 0;
	public String keystorePassword = "";
	public String keyPassword = "";
	
	public boolean passwordProtected = false;

	public String fallbackShell = "/system/bin/sh";
	public String fallbackArgs = "-i";
	
	public String sshUsername = "";
	public String sshPassword = "";

	public String dnsHost = "";
	public String dnsUpdateUrl = "";
	
	public int dnsPort = 0;
	/**
	 * ServerManager runs the DNS task once per this many minutes and treats 0 or less as 1.
	 */
	public int updateIntervalMinutes = 5;
	
	public boolean dnsEnabled = false;
	public boolean dnsSecure = false;
	public boolean dnsVerbose = false;
	public boolean dnsNotify = true;
	public boolean dnsForceUpdate = false;
	public boolean dnsDebug = false;

	/**
	 * When true, ServerLoop restarts the server after eleven consecutive accept failures.
	 */
	public boolean respawnOnError = false;
	/**
	 * Makes ServerLoop vibrate for 300 ms on each accepted connection, before IP filtering.
	 */
	public boolean vibrateOnConnect = false;
	
	
	
	/**
	 * The three list parameters are stored by reference, so changes the caller makes later show
	 * through. port, ipFilterEnabled, the keystore fields and the DNS fields keep their defaults.
	 */
	public ServerConfig(String uniqueId, String name, String type, boolean autoRestart, String bindAddress, int connectionTimeout, boolean notify, boolean suppressUpdates, boolean verbose, boolean debug, ArrayList allowedIps, ArrayList userList, ArrayList extraEntries, boolean startOnBoot, boolean keepAwake, boolean rootShell, String shellPath, String shellArgs, boolean allowPassword, boolean allowKey, boolean allowShell, boolean logEnabled, int idleTimeout, int sessionTimeout, int maxSessions, int bufferKb) {

		this.uniqueId = uniqueId;
		this.name = name;
		this.type = type;
		this.autoRestart = autoRestart;
		this.bindAddress = bindAddress;
		
		this.connectionTimeout = connectionTimeout;
		
		this.notify = notify;
		this.suppressUpdates = suppressUpdates;
		this.verbose = verbose;
		this.debug = debug;
		
		this.allowedIps = allowedIps;
		this.userList = userList;
		this.extraEntries = extraEntries;
		
		this.startOnBoot = startOnBoot;
		this.keepAwake = keepAwake;
		this.rootShell = rootShell;
		this.shellPath = shellPath;
		this.shellArgs = shellArgs;
		
		this.allowPassword = allowPassword;
		this.allowKey = allowKey;
		this.allowShell = allowShell;
		
		this.logEnabled = logEnabled;
		
		this.idleTimeout = idleTimeout;
		this.sessionTimeout = sessionTimeout;
		this.maxSessions = maxSessions;
		this.bufferKb = bufferKb;
		
	}

	/**
	 * connectionTimeout, idleTimeout, sessionTimeout, maxSessions, bufferKb and the authentication
	 * switches keep their declared defaults here.
	 */
	public ServerConfig(String uniqueId, String name, String type, boolean autoRestart, String bindAddress, int port, boolean notify, boolean suppressUpdates, boolean ipFilterEnabled, boolean vibrateOnConnect, ArrayList allowedIps, ArrayList userList, ArrayList extraEntries, boolean startOnBoot, boolean respawnOnError, boolean useSsl, boolean useBuiltinKeystore, String keystorePath, int keystoreType, String keystorePassword, String keyPassword, boolean keepAwake, boolean rootShell, String shellPath, String shellArgs, boolean logEnabled) {

		this.uniqueId = uniqueId;
		this.name = name;
		this.type = type;
		this.autoRestart = autoRestart;
		this.bindAddress = bindAddress;
		
		this.port = port;
		this.notify = notify;
		this.suppressUpdates = suppressUpdates;
		this.ipFilterEnabled = ipFilterEnabled;
		this.vibrateOnConnect = vibrateOnConnect;
		
		this.allowedIps = allowedIps;
		this.userList = userList;
		this.extraEntries = extraEntries;
		
		this.startOnBoot = startOnBoot;
		this.respawnOnError = respawnOnError;
		this.keepAwake = keepAwake;
		
		this.useSsl = useSsl;
		this.useBuiltinKeystore = useBuiltinKeystore;
		this.keystorePath = keystorePath;
		this.keystoreType = keystoreType;
		this.keystorePassword = keystorePassword;
		this.keyPassword = keyPassword;
		
		this.rootShell = rootShell;
		this.shellPath = shellPath;
		this.shellArgs = shellArgs;
		
		this.logEnabled = logEnabled;
	}

	/**
	 * The allowedIps, userList and extraEntries lists stay as the empty lists created by the field
	 * initialisers.
	 */
	public ServerConfig(String uniqueId, String name, String type, boolean autoRestart, String bindAddress, String dnsHost, String dnsUpdateUrl, int dnsPort, String sshUsername, String sshPassword, int updateIntervalMinutes, boolean dnsEnabled, boolean dnsNotify, boolean dnsForceUpdate, boolean startOnBoot, boolean dnsVerbose, boolean dnsDebug, boolean keepAwake, boolean dnsSecure) {

		this.uniqueId = uniqueId;
		this.name = name;
		this.type = type;
		this.bindAddress = bindAddress;
		this.autoRestart = autoRestart;
		
		this.dnsHost = dnsHost;
		this.dnsUpdateUrl = dnsUpdateUrl;
		
		this.dnsPort = dnsPort;
		this.sshUsername = sshUsername;
		this.sshPassword = sshPassword;
		this.updateIntervalMinutes = updateIntervalMinutes;
		
		this.dnsEnabled = dnsEnabled;
		this.dnsNotify = dnsNotify;
		this.dnsForceUpdate = dnsForceUpdate;
		
		this.startOnBoot = startOnBoot;
		this.dnsVerbose = dnsVerbose;
		this.dnsDebug = dnsDebug;
		
		this.keepAwake = keepAwake;
		
		this.dnsSecure = dnsSecure;
	}

}
