/*
 * Holds the state shared between the telnet service and its ServerLoop thread: the running flag,
 * the server socket, the port and the list of client threads. start launches the loop on a new
 * thread. stop clears running and closes the socket, so a blocked accept throws and the loop ends.
 * ServerLoop calls registerConnection, sendError and sendUpdate. These are synchronized on this
 * object, the same lock the loop takes when it closes the client threads.
 */
package com.seldetra.sshserver;

import android.content.Context;
import android.content.Intent;

import com.seldetra.sshserver.telnet.ClientConnectionThread;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class TelnetServer {

	String serviceTag;
	public ServerConfig config;
	public Context context;
	String updateAction;
	Intent intent;
	boolean running;

	boolean respawnPending;
	int port;

	ServerSocket serverSocket;	
	Thread thread;

	List<ClientConnectionThread> threads;
	ClientConnectionThread handler;

	public TelnetServer(Context context, ServerConfig config) {
		this.serviceTag = "BroadcastService";
		this.updateAction = "com.seldetra.serverthreadupdate";
		this.running = false;
		this.respawnPending = false;
		// This placeholder is overwritten from config.port on every start.
		this.port = 2121;
		this.threads = new ArrayList<ClientConnectionThread>();
		this.handler = null;

		this.context = context;
		this.config = config;
		this.updateAction = context.getResources().getString(R.string.package_name)+"update";
		this.intent = new Intent(updateAction);
	}

	public final boolean start() {
		
		running = true;
		// Clearing the flag means a respawned loop respawns again only after its own run of
		// failures.
		respawnPending = false;

		port = config.port;
		
		thread = new Thread(new ServerLoop(this));
		thread.start();
		return true;
	}

	
	
	

	public final boolean stop() {
		

		running = false;

		try {
			// Before the first start, serverSocket is null, and the resulting exception is
			// swallowed.
			serverSocket.close();
		} catch (Exception e) {			
		}
		
		return true;
	}

	synchronized public final void registerConnection(ClientConnectionThread paramClientConnectionThread)
	{
		// Unregister any threads which are no longer alive

		List<ClientConnectionThread> localArrayList = new ArrayList<ClientConnectionThread>();
		ClientConnectionThread localClientConnectionThread;
		Iterator<ClientConnectionThread> localIterator = this.threads.iterator();
		while (localIterator.hasNext()) {

			localClientConnectionThread = localIterator.next();

			// join returns at once for a dead thread. Dead threads are collected first and removed
			// after the loop, because removing during iteration would make the iterator throw
			// ConcurrentModificationException.
			if (!localClientConnectionThread.isAlive())
				try
			{
					localClientConnectionThread.join();
					localArrayList.add(localClientConnectionThread);
					localClientConnectionThread.close();
			} catch (InterruptedException localInterruptedException) {
			}
		}

		localIterator = localArrayList.iterator();
		while (localIterator.hasNext())
			this.threads.remove(localIterator.next());
		
		// Register the new one
		this.threads.add(paramClientConnectionThread);
	}

	/**
	 * Broadcasts with data_type "error" and leaves the server running. Nothing is sent when
	 * config.notify is off.
	 */
	synchronized public final void sendError(String message, String connection_ip)
	{
		// connection_ip is sent unchanged. ServerLoop passes getHostAddress(), which has no
		// leading slash or port.
		if (config.notify) {

			intent.putExtra("time",        new Date().getTime());
			intent.putExtra("from",        "ClassThreadTELNET");
			intent.putExtra("server_uniqueid",        config.uniqueId);
			intent.putExtra("server_name",        config.name);
			intent.putExtra("server_type",        config.type);
			intent.putExtra("connection_ip",        connection_ip);
			intent.putExtra("data_type",  "error"); 
			intent.putExtra("data_message",  message);
			context.sendBroadcast(new Intent(intent));


			try {
				Thread.sleep( 100 );
			} catch ( Exception e ) {}
		}
	}

	synchronized public final void sendUpdate(String message, String connection_ip)
	{
		if (config.notify) {

			intent.putExtra("time",        new Date().getTime());
			intent.putExtra("from",        "ClassThreadTELNET");
			intent.putExtra("server_uniqueid",        config.uniqueId);
			intent.putExtra("server_name",        config.name);
			intent.putExtra("server_type",        config.type);
			intent.putExtra("connection_ip",        connection_ip);
			intent.putExtra("data_type",  "update"); 
			intent.putExtra("data_message",  message);
			
			// notify on and suppressUpdates off are both needed; there is no pause after the
			// broadcast.
			if (!config.suppressUpdates)
				context.sendBroadcast(new Intent(intent));
		}
	}

}
