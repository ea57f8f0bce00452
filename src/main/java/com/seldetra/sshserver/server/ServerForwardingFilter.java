/*
 * Decides which forwarding requests an authenticated SSH session may make: outbound connections,
 * agent forwarding, X11 forwarding and remote listening. All four checks run the same steps. If IP
 * filtering is on, the client's address must match an allowed entry, or the request is refused and
 * reported. Then the first account whose username equals the session's username supplies the
 * relevant permission flag. Unlike the authenticators, an empty user list or an unknown username
 * refuses the request. Decisions depend only on the client address and the user, not on the target
 * address passed in.
 */
package com.seldetra.sshserver.server;

import com.seldetra.sshserver.AllowedIpEntry;
import com.seldetra.sshserver.ServerUtils;
import com.seldetra.sshserver.UserAccount;

import java.net.InetSocketAddress;

import org.apache.sshd.server.ForwardingFilter;
import org.apache.sshd.server.session.ServerSession;

final class ServerForwardingFilter implements ForwardingFilter {
		final SshServerManager manager;

		ServerForwardingFilter(SshServerManager manager) {
			this.manager = manager;
		}
		
		/**
		 * Handles outbound connection requests and grants them according to the user's
		 * connectAllowed flag.
		 */
		@Override
		public boolean canConnect(InetSocketAddress address, ServerSession session) {
			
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
					manager.service.sendError("Outbound connection refused, not allowed IP...", session.getIoSession().getRemoteAddress().toString() );
					return false;
				}
				
			}
			
			// Only the first account with the session's username decides; later entries with the
			// same name are never reached.
			if(manager.service.config.userList.size()>0)
			{
				for(UserAccount ua : manager.service.config.userList)
				{
					if(!ua.username.equals(session.getUsername()))
						continue;
					
					return ua.connectAllowed;
				}
				
				// A username with no matching account is refused.
				return false;
			} else {
				// With no accounts configured, every request is refused.
				return false;
			}
		}
		
		/**
		 * Grants agent forwarding according to the user's agentForwarding flag, after the same IP
		 * check.
		 */
		@Override
		public boolean canForwardAgent(ServerSession session) {
			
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
					manager.service.sendError("Agent forwarding refused, not allowed IP...", session.getIoSession().getRemoteAddress().toString() );
					return false;
				}
				
			}
			
			if(manager.service.config.userList.size()>0)
			{
				for(UserAccount ua : manager.service.config.userList)
				{
					if(!ua.username.equals(session.getUsername()))
						continue;
					
					return ua.agentForwarding;
				}
				
				return false;
			} else {
				return false;
			}
		}
	
		/**
		 * Grants X11 forwarding according to the user's x11Forwarding flag, after the same IP
		 * check.
		 */
		@Override
		public boolean canForwardX11(ServerSession session) {
			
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
					manager.service.sendError("X11 forwarding refused, not allowed IP...", session.getIoSession().getRemoteAddress().toString() );
					return false;
				}
				
			}
			
			if(manager.service.config.userList.size()>0)
			{
				for(UserAccount ua : manager.service.config.userList)
				{
					if(!ua.username.equals(session.getUsername()))
						continue;
					
					return ua.x11Forwarding;
				}
				
				return false;
			} else {
				return false;
			}
			
		}


		/**
		 * Handles requests for the server to listen for inbound connections, decided by the user's
		 * listenAllowed flag.
		 */
		@Override
		public boolean canListen(InetSocketAddress address, ServerSession session) {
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
					manager.service.sendError("Listen for inbound connection refused, not allowed IP...", session.getIoSession().getRemoteAddress().toString() );
					return false;
				}
				
			}
			
			if(manager.service.config.userList.size()>0)
			{
				for(UserAccount ua : manager.service.config.userList)
				{
					if(!ua.username.equals(session.getUsername()))
						continue;
					
					return ua.listenAllowed;
				}
				
				return false;
			} else {
				return false;
			}
		}

	}
