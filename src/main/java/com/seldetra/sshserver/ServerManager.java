/*
 * Wraps the one service chosen by config.type. The constructor creates an SshBroadcaster,
 * DynDnsUpdater or TelnetServer and leaves the other two fields null. start and stop dispatch on
 * the same string, so for an unknown type neither touches a service and both return false.
 */
package com.seldetra.sshserver;

import android.content.Context;
import android.util.Log;

import com.seldetra.sshserver.server.SshServerManager;

import java.util.Timer;

public final class ServerManager {

	
	public ServerConfig config;
	public Context context;

	// different services, basically.
	public SshBroadcaster sshServer;
	public DynDnsUpdater dynDnsUpdater;
	public TelnetServer telnetServer;

	public ServerManager(Context context, ServerConfig config) {

		this.context = context;
		this.config = config;


		if (config.type.equals("ssh1"))
			this.sshServer = new SshBroadcaster(this.context, this.config);
		else if (config.type.equals("dydns1"))
			this.dynDnsUpdater = new DynDnsUpdater(this.context, this.config);
		else if (config.type.equals("telnet1"))
			this.telnetServer = new TelnetServer(this.context, this.config);
	}
	
	public final boolean start() {
		
		Log.e("TESTT","Starting 2: "+config.type);
		
		boolean ok = false;



		if (config.type.equals("ssh1")) {
			// The flags are set before the new worker starts. Each start makes a new
			// SshServerManager and replaces the worker reference.
			sshServer.running = true;
			sshServer.stopRequested = false;

			sshServer.worker = new SshServerManager(sshServer);
			sshServer.worker.start();
			ok = true;

			
		} else if (config.type.equals("dydns1")) {

			dynDnsUpdater.sendUpdate("Started Dynamic DNS updates...","");

			dynDnsUpdater.running = true;
			
			int period = dynDnsUpdater.config.updateIntervalMinutes;
			if (period <= 0)
				period = 1;
			// The period is converted from minutes to milliseconds. For example, 5 gives 300000
			// ms, and 0 or a negative value becomes 1, giving 60000 ms.
			period = 1000 * 60 * period;
			
			dynDnsUpdater.timer = new Timer();
			// The delay equals the period, so the first DNS task runs one full period after start,
			// not at once.
			dynDnsUpdater.timer.schedule(new DynDnsTask(dynDnsUpdater),period,period);    // (task,delay, period)


			ok = true;
			

		} else if (config.type.equals("telnet1")) {
			ok = telnetServer.start();
		}

		return ok;
	}
	
	public final boolean stop() {
		
		boolean ok = false;
		
		if (config.type.equals("ssh1"))
			ok = sshServer.stop();
		else if (config.type.equals("dydns1"))
			ok = dynDnsUpdater.stop();
		else if (config.type.equals("telnet1"))
			ok = telnetServer.stop();
		
		return ok;
	}



}
