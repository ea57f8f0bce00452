/*
 * An X509TrustManager that keeps a DynDnsUpdater reference and looks up the platform default trust
 * manager again on every client or server check. Each check uses the freshly found delegate, so no
 * manager instance is cached between calls.
 */
package com.seldetra.sshserver;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is delegated to the platform default trust manager, so a rejected chain throws
 * CertificateException.
 */
final class PlatformTrustManager implements X509TrustManager {

	final DynDnsUpdater owner;

	PlatformTrustManager(DynDnsUpdater dynDnsUpdater) {
		owner = dynDnsUpdater;
	}

	// Looks up the platform's default trust manager so certificates are really checked
	private static X509TrustManager defaultTrustManager() throws CertificateException
	{
		try {
			// Passing a null KeyStore to init makes the factory load the system's default set of
			// trusted certificates. The loop then returns the first X509TrustManager it finds.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			// Lookup or init failures are wrapped, so callers of the check methods only need to
			// handle CertificateException.
			throw new CertificateException(e);
		}
		// This line is reached only when the factory gives back no X509TrustManager at all.
		throw new CertificateException("No default X509TrustManager available");
	}

	public final void checkClientTrusted(X509Certificate[] x509certificate, String s) throws CertificateException
	{
		defaultTrustManager().checkClientTrusted(x509certificate, s);
	}

	public final void checkServerTrusted(X509Certificate[] x509certificate, String s) throws CertificateException
	{
		defaultTrustManager().checkServerTrusted(x509certificate, s);
	}

	public final X509Certificate[] getAcceptedIssuers()
	{
		// Reports an empty issuer list and does not ask the delegate for its list.
		return new X509Certificate[0];
	}
}
