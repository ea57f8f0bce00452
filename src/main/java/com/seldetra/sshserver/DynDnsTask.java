package com.seldetra.sshserver;

import java.util.TimerTask;

/**
 * Each scheduled run fetches the public IP on its own thread while the updater runs.
 */
final class DynDnsTask extends TimerTask {

	final DynDnsUpdater owner;

	DynDnsTask(DynDnsUpdater dynDnsUpdater) {
		owner = dynDnsUpdater;
	}

	public final void run() {
		if (owner.running)
			new Thread(new PublicIpFetcher(owner)).start();
	}
}
