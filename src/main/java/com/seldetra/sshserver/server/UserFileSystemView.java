/*
 * Gives an SSH session a file-system view tied to one account, producing SshFileImpl objects for
 * the requested paths. Names passed to getFile(String) resolve against the account's root
 * directory. Names passed with a base directory resolve against that directory's absolute path.
 * Path building is always case-sensitive here.
 */
package com.seldetra.sshserver.server;

import com.seldetra.sshserver.UserAccount;

import java.io.File;

import org.apache.sshd.server.FileSystemView;
import org.apache.sshd.server.SshFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFileSystemView implements FileSystemView {

    /**
     * Logger
     */
    private final Logger logger = LoggerFactory
            .getLogger(UserFileSystemView.class);

    public SshServerManager manager = null;
    public UserAccount account = null;

    /**
     * Copied from the account at construction, so reassigning account.rootDir later does not
     * change this view.
     */
    private String rootDir;

    private String userName;

    private boolean caseInsensitive = false;

    /**
     * Creates a view rooted at the account's root directory.
     */
    protected UserFileSystemView(String userName, SshServerManager manager, UserAccount account) {
    	// The private constructor runs first, so the null-username check and the rootDir setup
    	// happen before manager and account are stored.
    	this(userName, account);
    	this.manager = manager;
    	this.account = account;
    }
    
    private UserFileSystemView(String userName, UserAccount account) {
        if (userName == null) {
            throw new IllegalArgumentException("user can not be null");
        }

        caseInsensitive = false;
        rootDir = account.rootDir;
        this.userName = userName;
        
        logger.debug(
                "Native filesystem view created for user \"{}\" with root \"{}\"",
                this.userName, rootDir);
    }

    private SshFile resolveFile(String dir, String file) {
    	// The same built path string names both the SshFileImpl and the java.io.File it wraps,
    	// with the session's user and account attached.
    	String path = SshFileImpl.buildPath("/", dir, file, caseInsensitive);
    	return new SshFileImpl(path, new File(path), userName, account);
    }
    
    @Override
    public SshFile getFile(String file) {
    	return resolveFile(rootDir, file);
    }

 // --- FileSystemView methods ---

 		/**
 		 * Get file object.
 		 */
 		@Override
 		public SshFile getFile(SshFile baseDir, String file) {
 			return resolveFile(baseDir.getAbsolutePath(), file);
 		}

}
