/*
 * State and messaging for the SSH service. ServerManager sets running and stopRequested and starts
 * an SshServerManager worker. The worker's messages are turned into broadcasts on the action
 * package_name + "update". All three send methods put extras into one shared Intent and broadcast
 * a copy. They are synchronized, so extras from concurrent callers do not mix.
 */
package com.seldetra.sshserver;

import android.content.Context;
import android.content.Intent;

import com.seldetra.sshserver.server.SshServerManager;

import java.util.Date;

public final class SshBroadcaster {

	String serviceTag;
	public ServerConfig config;
	public Context context;
	String updateAction;
	Intent intent;
	boolean running;
	boolean stopRequested;
	

	SshServerManager worker;

	public SshBroadcaster(Context context, ServerConfig config) {
		this.serviceTag = "BroadcastService";
		this.updateAction = "com.seldetra.serverthreadupdate";
		this.running = false;
		this.stopRequested = false;
		this.worker = null;

		this.context = context;
		this.config = config;
		// The action built from the package_name resource replaces the default set above.
		this.updateAction = context.getResources().getString(R.string.package_name)+"update";
		this.intent = new Intent(updateAction);
	}

	/**
	 * Before the first start, worker is null, and the resulting exception is swallowed. The method
	 * returns true whatever happens.
	 */
	public final boolean stop() {
		

		running = false;

		try {
			worker.stop();
		} catch (Exception e) {			
		} 

		return true;
	}



	// stops the server and sends a message with data_type=error_stop
	synchronized public final void sendErrorStop(String message, String connection_ip)
	{
		if (connection_ip.startsWith("/"))
			connection_ip = connection_ip.substring(1,connection_ip.length());
		String[] parts = connection_ip.split(":");
		connection_ip = parts[0];


		running = false;

		try {
			// The worker is stopped before the broadcast, and the broadcast is sent whatever
			// config.notify says.
			worker.stop();
		} catch (Exception e) {			
		}
		
		try {
			Thread.sleep( 100 );
		} catch ( Exception e ) {}


		intent.putExtra("time",        new Date().getTime());
		intent.putExtra("from",        "ClassThreadSSH");
		intent.putExtra("server_uniqueid",        config.uniqueId);
		intent.putExtra("server_name",        config.name);
		intent.putExtra("server_type",        config.type);
		intent.putExtra("connection_ip",        connection_ip);
		intent.putExtra("data_type",  "error_stop"); 
		intent.putExtra("data_message",  message);
		context.sendBroadcast(new Intent(intent));


		try {
			Thread.sleep( 100 );
		} catch ( Exception e ) {}
	}

	synchronized public final void sendError(String message, String connection_ip)
	{
		if (config.notify) {
			if (connection_ip.startsWith("/"))
				connection_ip = connection_ip.substring(1,connection_ip.length());
			String[] parts = connection_ip.split(":");
			connection_ip = parts[0];


			intent.putExtra("time",        new Date().getTime());
			intent.putExtra("from",        "ClassThreadSSH");
			intent.putExtra("server_uniqueid",        config.uniqueId);
			intent.putExtra("server_name",        config.name);
			intent.putExtra("server_type",        config.type);
			intent.putExtra("connection_ip",        connection_ip);
			intent.putExtra("data_type",  "error");
			intent.putExtra("data_message",  message);
			context.sendBroadcast(new Intent(intent));

			// The pause after each error broadcast spaces out consecutive messages. It happens
			// only when notify is on.
			try {
				Thread.sleep( 100 );
			} catch ( Exception e ) {}
		}
	}

	synchronized public final void sendUpdate(String message, String connection_ip)
	{
		if (config.notify) {
			if (connection_ip.startsWith("/"))
				connection_ip = connection_ip.substring(1,connection_ip.length());
			String[] parts = connection_ip.split(":");
			connection_ip = parts[0];


			intent.putExtra("time",        new Date().getTime());
			intent.putExtra("from",        "ClassThreadSSH");
			intent.putExtra("server_uniqueid",        config.uniqueId);
			intent.putExtra("server_name",        config.name);
			intent.putExtra("server_type",        config.type);
			intent.putExtra("connection_ip",        connection_ip);
			intent.putExtra("data_type",  "update"); 
			intent.putExtra("data_message",  message);
			// Updates need both notify on and suppressUpdates off. Unlike errors, they are sent
			// without a pause.
			if (!config.suppressUpdates)
				context.sendBroadcast(new Intent(intent));
		}
	}

}
