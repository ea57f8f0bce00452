/*
 * Checks SSH password logins against the service's configuration. When IP filtering is on, the
 * client's address must first match an allowed entry. The username and password must then match an
 * account that has password login enabled. An empty user list accepts any credentials. Each
 * outcome is reported through the service, and a successful login can also vibrate the device.
 */
package com.seldetra.sshserver.server;

import android.content.Context;
import android.os.Vibrator;

import com.seldetra.sshserver.AllowedIpEntry;
import com.seldetra.sshserver.ServerUtils;
import com.seldetra.sshserver.UserAccount;

import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Holds the manager only to reach its service's config, context and reporting methods.
 */
final class PasswordAuthenticatorImpl implements PasswordAuthenticator {
	final SshServerManager manager;

	PasswordAuthenticatorImpl(SshServerManager manager) {
		this.manager = manager;
	}
	
		@Override
		public boolean authenticate(String username, String password, ServerSession session) {
			
			if(manager.service.config.ipFilterEnabled)
			{
				boolean allowed = false;
				String ip = session.getIoSession().getRemoteAddress().toString();
				if(ip.startsWith("/"))
					ip = ip.substring(1, ip.length());
				ip = ip.split(":")[0];
				
				for(AllowedIpEntry aie : manager.service.config.allowedIps)
					if(ServerUtils.ipMatches(ip, aie.address))
					{
						allowed = true;
						break;
					}
				
				if(!allowed)
				{
					manager.service.sendError("Authorization from '"+username+"' refused, not allowed IP...", session.getIoSession().getRemoteAddress().toString());
					return false;
				}
				
			}
			
			// check the user's credentials
			boolean authorized = true;
			// With no accounts configured this block is skipped and authorized stays true, so any
			// username and password are accepted.
			if(manager.service.config.userList.size()>0)
			{
				authorized = false;
				for(UserAccount ua : manager.service.config.userList)
				{
					if(!ua.passwordEnabled)
						continue;
					if(!ua.username.equals(username))
						continue;
					// Several entries may share a username; each password-enabled one is tried
					// until a password matches.
					if(ua.password.equals(password))
					{
						authorized = true;
						break;
					}
				}
			}		
			
			if(authorized)
			{
				if(manager.service.config.vibrateOnConnect)
				{
					Vibrator v = (Vibrator)manager.service.context.getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrates for 300 milliseconds.
					v.vibrate(300);
				}
				
				manager.service.sendUpdate("Authorization (password) from '"+username+"'...", session.getIoSession().getRemoteAddress().toString());
				return true;
			} else {
				manager.service.sendError("Authorization (password) from '"+username+"' refused, wrong login...", session.getIoSession().getRemoteAddress().toString());
				return false;
			}
			
		}
	}
