/*
 * Body of the telnet server's listening thread. It builds a plain or TLS ServerSocket from
 * owner.config, binds it to owner.port, then accepts clients until owner.running turns false or
 * accepting fails eleven times in a row. Each accepted socket passes the IP filter and is then
 * handed to a new ClientConnectionThread, which is registered with the owner. On exit it closes
 * all registered threads under the owner's lock and, if respawn is pending, starts a fresh loop
 * through owner.start(). Setup failures skip the loop and broadcast an error_stop intent directly.
 */
package com.seldetra.sshserver;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.seldetra.sshserver.telnet.ClientConnectionThread;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

final class ServerLoop implements Runnable {

	final TelnetServer owner;

	ServerLoop(TelnetServer paramTelnetServer)
	{
		owner = paramTelnetServer;
	}

	public final void run()
	{		
		try
		{
			
			if (owner.config.useSsl) {
				owner.sendUpdate("Preparing SSL connection...", "");
				
				SSLContext ctx = SSLContext.getInstance("TLS");
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

				if (owner.config.useBuiltinKeystore) {
					// use built in keystore
					char[] keyPassword = "KEYSTORE_PASSWORD".toCharArray();
					KeyStore ks = KeyStore.getInstance("BKS");
					ks.load(owner.context.getResources().openRawResource(R.raw.wsukeystore), keyPassword);
					kmf.init(ks, keyPassword);
				} else {
					// use external keystore
					char[] keystorePassword = owner.config.keystorePassword.toCharArray();
					char[] keyPassword = owner.config.keyPassword.toCharArray();
					// keystorePassword opens the store file, and keyPassword unlocks the private
					// key inside it.
					KeyStore ks = KeyStore.getInstance(owner.config.keystoreType==1?"PKCS12":"BKS");
					ks.load(new FileInputStream(owner.config.keystorePath), keystorePassword);
					kmf.init(ks, keyPassword);
				}
				
				
				// Null trust managers and a null random source leave those to the SSLContext
				// defaults; only the server's key material is supplied.
				ctx.init(kmf.getKeyManagers(), null, null);

				SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
				SSLServerSocket serverSocket = (SSLServerSocket)ssf.createServerSocket();
				serverSocket.setEnabledCipherSuites(ssf.getDefaultCipherSuites());
				serverSocket.setUseClientMode(false);
				owner.serverSocket = serverSocket;
			} else {
				owner.serverSocket = new ServerSocket();
			}
			
			
			try
			{
				// Address reuse has to be set before bind to take effect. If setting it fails, the
				// error is ignored and bind is still tried.
				owner.serverSocket.setReuseAddress(true);
			} catch (Exception localException) {
			}
			// A bind failure goes to the outer catch and never reaches the accept loop.
			owner.serverSocket.bind(new InetSocketAddress(owner.port));
			try {
				Thread.sleep(200L);
			} catch (Exception localException) {
			}
			

			int err_count = 0;
			boolean validIp;
			owner.sendUpdate("Listening for connections (port: "+owner.serverSocket.getLocalPort()+")...", "");
			while (true)
			{
				if (!owner.running)
					break;
				try
				{

					// owner.stop() closes this socket, which makes accept throw. running is then
					// false, so no error is reported and the loop leaves at its next check.
					Socket localSocket = owner.serverSocket.accept();


					if (owner.config.vibrateOnConnect) {
						Vibrator v = (Vibrator)this.owner.context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(300);
					}


					// ------------------------------------
					//check if the IP is allowed here
					if (owner.config.ipFilterEnabled) {
						
						validIp = false;
						// ------
						String ip = localSocket.getInetAddress().getHostAddress();


						// A string prefix match, not a subnet test; a whole address matches only itself (ServerUtils.ipMatches).
						// An empty list rejects every client while filtering is on.
						for (AllowedIpEntry entry : owner.config.allowedIps) {
							if (ServerUtils.ipMatches(ip, entry.address)) {
								validIp = true;
								break;
							}
						}
					} else {
						validIp = true;
					}
					// ------------------------------------

					
					if (validIp==false) {
						// ------------------------------------
						
						owner.sendError("IP not allowed...",localSocket.getInetAddress().getHostAddress());
						localSocket.close();
						// ------------------------------------
					} else {
						// ------------------------------------
						ClientConnectionThread localClientConnectionThread = new ClientConnectionThread(owner, localSocket);
						localClientConnectionThread.start();
						// The thread is registered after it starts, through the owner's
						// synchronized method, which also prunes dead threads.
						owner.registerConnection(localClientConnectionThread);
						// ------------------------------------
					}
					// Each successful accept resets the counter, so only consecutive failures end
					// the loop.
					err_count = 0;
				} catch (Exception localException1) {
					err_count++;
					if (owner.running)
						 owner.sendError("Error accepting/binding socket: "+localException1.toString(),"");
				}
				// For example, failures one to ten keep looping. The eleventh makes err_count 11,
				// clears running and ends the loop.
				if (err_count <= 10)
					continue;
				owner.running = false;
			}


			// Only a loop ended by eleven consecutive failures respawns; a stop ends it with fewer.
			if (err_count > 10 && owner.config.respawnOnError)
			{
				owner.respawnPending = true;
			}
			
			owner.running = false;

			// This is the same lock that registerConnection holds, so the list cannot change while
			// it is walked.
			synchronized (owner)
			{
				Iterator<ClientConnectionThread> localIterator = owner.threads.iterator();
				while (localIterator.hasNext()) {
					ClientConnectionThread localClientConnectionThread = localIterator.next();
					if (localClientConnectionThread != null)
						localClientConnectionThread.close();
				}

			}
			owner.sendError("Listening stopped...", "");
			if (owner.respawnPending) {
				owner.sendUpdate("Respawning...", "");
				// start() clears respawnPending and runs a new ServerLoop on a new thread; this
				// thread then returns.
				owner.start();
			}
			return;
		} catch (Exception e) {
			
			String message = "Error: " +e.toString();

			owner.running = false;

			try {
				// If setup failed before assignment, serverSocket is null or still holds an
				// earlier run's socket. Any close error is ignored.
				owner.serverSocket.close();
			} catch (Exception e1) {			
			}
			
			try {
				Thread.sleep( 100 );
			} catch ( Exception ee ) {}

			// This broadcast is built by hand, so it is sent even when config.notify is false,
			// unlike sendError.
			owner.intent.putExtra("time",        new Date().getTime());
			owner.intent.putExtra("from",        "ClassThreadTELNET");
			owner.intent.putExtra("server_uniqueid",        owner.config.uniqueId);
			owner.intent.putExtra("server_name",        owner.config.name);
			owner.intent.putExtra("server_type",        owner.config.type);
			owner.intent.putExtra("connection_ip",        "");
			owner.intent.putExtra("data_type",  "error_stop"); 
			owner.intent.putExtra("data_message",  message);
			owner.context.sendBroadcast(new Intent(owner.intent));

			try {
				Thread.sleep( 100 );
			} catch ( Exception ee ) {}
		}
	}

}
