/*
 * Decides SSH public-key logins. It first runs the same optional IP allow-list check as password
 * login. The offered key is then compared with the key file of each account that has this username
 * and public-key login enabled. Each candidate file is loaded fresh through PublicKeyLoader on
 * every attempt. Load failures and mismatches are reported, and the next candidate is tried. With
 * no accounts configured any key is accepted, and a success can vibrate the device.
 */
package com.seldetra.sshserver.server;

import android.content.Context;
import android.os.Vibrator;

import com.seldetra.sshserver.AllowedIpEntry;
import com.seldetra.sshserver.ServerUtils;
import com.seldetra.sshserver.UserAccount;

import java.security.PublicKey;

import org.apache.sshd.server.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;

final class PublickeyAuthenticatorImpl implements PublickeyAuthenticator {
		final SshServerManager manager;

		PublickeyAuthenticatorImpl(SshServerManager manager) {
			this.manager = manager;
		}

		@Override
		public boolean authenticate(String username, PublicKey key, ServerSession session) {
			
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
			
			// check if the key is correct
			boolean authorized = true;
			// An empty user list leaves authorized true, so any key is accepted.
			if(manager.service.config.userList.size()>0)
			{
				authorized = false;
				for(UserAccount ua : manager.service.config.userList)
				{
					if(!ua.username.equals(username))
						continue;
					if(!ua.publicKeyEnabled)
						continue;
					
					
					// read the keyfile
					String keyPath = ua.publicKeyPath;
					// publicKeyType 0 selects RSA and 1 selects DSA; any other value keeps the RSA
					// default.
					String keyType = "RSA";
					if(ua.publicKeyType==0) keyType="RSA";
					if(ua.publicKeyType==1) keyType="DSA";
					
					
					PublicKey akey = null;
					// A new loader for each candidate gives every parse its own data and pos
					// cursor.
					try {
						akey = new PublicKeyLoader().loadPublicKey(keyPath, keyType);
					} catch (Exception e) {
						// After an exception akey stays null, so this message is followed by the
						// generic load-failure message below.
						manager.service.sendError("Public key for '"+username+"' (\""+keyPath+"\"/\""+keyType+"\") error: \""+e.getMessage()+"\"...", session.getIoSession().getRemoteAddress().toString());
					}
					
					if(akey==null)
					{
						manager.service.sendError("Public key for '"+username+"' (\""+keyPath+"\"/\""+keyType+"\") couldn't be loaded correctly...", session.getIoSession().getRemoteAddress().toString());
						continue;
					}
					
					// On a mismatch, the algorithm, format and encoded length of both keys are
					// reported side by side before the next candidate is tried.
					if(!key.equals(akey))
					{
						manager.service.sendError("Public key for '"+username+"' doesn't match; Algorithm "+akey.getAlgorithm()+"/"+key.getAlgorithm()+"; Format "+akey.getFormat()+"/"+key.getFormat()+"; Size "+akey.getEncoded().length+"/"+key.getEncoded().length+"...", session.getIoSession().getRemoteAddress().toString());
						continue;
					} else {
						authorized = true;
						break;
					}
				}
			}
			
			if(authorized)
			{
				// Vibrates for 300 milliseconds before the success is reported.
				if(manager.service.config.vibrateOnConnect)
				{
					Vibrator v = (Vibrator)manager.service.context.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(300);
				}
				
				manager.service.sendUpdate("Authorization (public key) from '"+username+"'...", session.getIoSession().getRemoteAddress().toString());
				return true;
			} else {
				manager.service.sendError("Authorization (public key) from '"+username+"' refused, wrong login...", session.getIoSession().getRemoteAddress().toString());
				return false;
			}	
			
		}
	}
