/*
 * Chooses each session's file-system view. The first account whose username equals the session
 * user gets a UserFileSystemView built from that account. Every other session, including all
 * sessions when no accounts exist, falls back to the library's native file-system view.
 */
package com.seldetra.sshserver.server;

import com.seldetra.sshserver.UserAccount;

import org.apache.sshd.common.Session;
import org.apache.sshd.server.FileSystemFactory;
import org.apache.sshd.server.FileSystemView;
import org.apache.sshd.server.filesystem.NativeFileSystemFactory;

final class UserFileSystemFactory implements FileSystemFactory {
    final SshServerManager manager;

    UserFileSystemFactory(SshServerManager manager) {
        this.manager = manager;
    }

    @Override
    public FileSystemView createFileSystemView(Session session) {
    	
    	UserAccount found = null;
    	if(manager.service.config.userList.size()>0)
		{
			for(UserAccount ua : manager.service.config.userList)
			{	
				if(ua.username.equals(session.getUsername()))
				{
					found = ua;
					break;
				}
			}
		}
    	
    	
    	if(found != null)
    	return new UserFileSystemView(session.getUsername(), manager, found);
    	else
    		return new NativeFileSystemFactory().createFileSystemView(session);
    	
    }
}
