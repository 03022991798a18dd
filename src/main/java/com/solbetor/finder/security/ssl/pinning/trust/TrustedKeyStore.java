/*
 * Builds one process-wide X509TrustManager from the system CA store. PinnedTrustManager hands it
 * the chain-of-trust check and the accepted-issuers query. getInstance creates it lazily under the
 * class lock, trying the Android CA store first and falling back to the default store.
 */
package com.solbetor.finder.security.ssl.pinning.trust;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The certificate authorities the system trusts. On a device these come from the Android CA
 * store; where that store does not exist, from the platform's default trust store.
 */
public final class TrustedKeyStore
{
	private static TrustedKeyStore instance;

	private final X509TrustManager systemTrustManager;

	private TrustedKeyStore(KeyStore keyStore) throws GeneralSecurityException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);

		X509TrustManager found = null;
		// The first X509TrustManager the factory offers is used, and any others are ignored.
		for (TrustManager manager : factory.getTrustManagers())
		{
			if (manager instanceof X509TrustManager)
			{
				found = (X509TrustManager) manager;
				break;
			}
		}

		if (found == null)
		{
			throw new GeneralSecurityException("No X509TrustManager available");
		}
		systemTrustManager = found;
	}

	public static synchronized TrustedKeyStore getInstance(Context context)
	{
		if (instance == null)
		{
			try
			{
				// Once built, the instance is reused for the life of the process.
				instance = new TrustedKeyStore(loadSystemStore());
			}
			catch (GeneralSecurityException e)
			{
				// A missing trust manager is treated as impossible and surfaces as an
				// AssertionError, which callers need not declare.
				throw new AssertionError(e);
			}
		}
		return instance;
	}

	/**
	 * Null makes TrustManagerFactory use the platform default store.
	 */
	private static KeyStore loadSystemStore()
	{
		try
		{
			// Outside Android this store type does not exist; getInstance then throws and the
			// method returns null. load(null, null) initializes the store without a stream or
			// password.
			KeyStore store = KeyStore.getInstance("AndroidCAStore");
			store.load(null, null);
			return store;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Throws CertificateException when the chain does not lead to a trusted authority.
	 */
	void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException
	{
		systemTrustManager.checkServerTrusted(chain, authType);
	}

	X509Certificate[] getAcceptedIssuers()
	{
		return systemTrustManager.getAcceptedIssuers();
	}
}
