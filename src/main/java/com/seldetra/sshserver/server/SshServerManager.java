/*
 * Builds, starts and stops the embedded SSH server from the service's configuration. The
 * constructor does all the wiring before start is called: port, host key, identification string,
 * timeouts, limits, an optional shell, SFTP and SCP. It also installs the authenticators, the
 * forwarding filter and the file-system factory, each given this manager so it can reach the
 * service's config and reporting methods. A failure in any phase is reported through the service
 * instead of being thrown.
 */
package com.seldetra.sshserver.server;

import com.seldetra.sshserver.ServerUtils;
import com.seldetra.sshserver.SshBroadcaster;

import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.SshServer;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.ServerFactoryManager;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.sftp.SftpSubsystem;

public final class SshServerManager {

	SshBroadcaster service = null;
	SshServer sshServer = null;
	
	public SshServerManager(SshBroadcaster service) {
		this.service = service;
		
		try {
			
			// Starts from the library's default setup; the setters below replace individual parts
			// of it.
			sshServer = SshServer.setUpDefaultServer();
			
			sshServer.setPort(this.service.config.port);
			sshServer.setReuseAddress(true);
			
						
			// The host key is an RSA pair kept in hostkey.ser under the app's data directory, so
			// the same server identity can be reused across restarts.
			sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(ServerUtils.getDataDir(this.service.context)+"/hostkey.ser", "RSA"));
			sshServer.setForwardingFilter(new ServerForwardingFilter(this));
			sshServer.getProperties().put(ServerFactoryManager.SERVER_IDENTIFICATION, "SSH Server - "+this.service.config.name);
			// Timeouts are configured in seconds and stored as millisecond strings; for example,
			// 30 becomes "30000".
			sshServer.getProperties().put(ServerFactoryManager.AUTH_TIMEOUT, String.valueOf(this.service.config.connectionTimeout * 1000));
			sshServer.getProperties().put(ServerFactoryManager.IDLE_TIMEOUT, String.valueOf(this.service.config.idleTimeout * 1000));
			sshServer.getProperties().put(ServerFactoryManager.MAX_AUTH_REQUESTS, String.valueOf(this.service.config.maxAuthRequests));
			sshServer.getProperties().put(ServerFactoryManager.MAX_CONCURRENT_SESSIONS, String.valueOf(this.service.config.maxSessions));
			
			
			if(this.service.config.allowShell) {
				// Without ARM library support no shell factory is set, and the server loads
				// without a shell.
				if(ServerUtils.isArmSupported(this.service.context)) {
					if(this.service.config.rootShell) {
						// The argument string is split on single spaces, so "-i -l" yields the two
						// arguments "-i" and "-l".
						sshServer.setShellFactory(new ProcessShellFactory(this.service.config.shellPath, this.service.config.shellArgs.split(" ")));
					} else {
						// Otherwise an interactive /system/bin/sh is started for each shell
						// session.
						sshServer.setShellFactory(new ProcessShellFactory("/system/bin/sh", "-i"));
					}
				} else {
					this.service.sendUpdate("Loading without shell (no ARM lib support)...", "");
				}
			
			} else {
				this.service.sendUpdate("Loading without shell...", "");
			}
			
			
			
			if(this.service.config.sftpEnabled) {
				List<NamedFactory<Command>> listSubSys = new ArrayList<NamedFactory<Command>>();
				listSubSys.add(new SftpSubsystem.Factory());
				// SFTP is the only subsystem registered.
				sshServer.setSubsystemFactories(listSubSys);
			}
			
			if(this.service.config.scpEnabled) {
				sshServer.setCommandFactory(new ScpCommandFactory());
			}
			
			// Both authenticators are always installed; whether a method can succeed for a user is
			// decided inside them by the account flags.
			sshServer.setPasswordAuthenticator(new PasswordAuthenticatorImpl(this));
			sshServer.setPublickeyAuthenticator(new PublickeyAuthenticatorImpl(this));
			
			// Sessions get per-account file views through this factory.
			sshServer.setFileSystemFactory(new UserFileSystemFactory(this));
			
			
	    } catch (Exception e) {
	    	// The exception is reported through sendErrorStop and not rethrown, so construction
	    	// completes even when setup failed.
	    	service.sendErrorStop("Error preparing: "+e.getMessage(), "");
	    }
	}

	
	public final void start() {
		try
	    {
	        // Binds the configured port; the port actually in use is reported afterwards.
	        sshServer.start();
	        
	        service.sendUpdate("Listening for connections (port: "+sshServer.getPort()+")...", "");
	    }
	    catch (Exception e)
	    {
	    	service.sendErrorStop("Error starting: "+e.getMessage(), "");
	    }	
	}
	
	public final void stop() {
		
		try
	    {
	        // Passing true requests an immediate shutdown rather than waiting for sessions to
	        // close.
	        sshServer.stop(true);
	        
	    }
	    catch (Exception e)
	    {
	    	service.sendErrorStop("Error stopping: "+e.getMessage(), "");
	    }
	    
	    // Reported after the stop attempt whether or not it succeeded.
	    service.sendError("Listening stopped...", "");	
	}
	
}
