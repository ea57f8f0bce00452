/*
 * Passes hostname checks straight to the default HttpsURLConnection verifier of the platform. The
 * stored DynDnsUpdater reference is not read by this class.
 */
package com.seldetra.sshserver;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PlatformHostnameVerifier implements HostnameVerifier {

	final DynDnsUpdater owner;

	PlatformHostnameVerifier(DynDnsUpdater dynDnsUpdater) {
		owner = dynDnsUpdater;
	}

	public final boolean verify(String s, SSLSession sslsession)
	{
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslsession);
	}
}
