/*
 * Adds public-key pinning on top of the system trust check from TrustedKeyStore.
 * checkServerTrusted rejects empty chains, skips the work for a leaf that was already accepted,
 * and runs the system check. Only after that does it hash each certificate's key and compare it
 * with the pin set. A chain that passes is remembered by its leaf certificate in a synchronized
 * set that is shared across threads. Client authentication is always refused.
 */
package com.solbetor.finder.security.ssl.pinning.trust;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server only when its chain is trusted by the system and one of its certificates has a
 * pinned public key. A pin is the SHA-1 of a certificate's SubjectPublicKeyInfo as 40 hex digits.
 * After enforceUntil (milliseconds since the epoch) a missing pin no longer fails; 0 enforces
 * the pins for ever.
 */
public class PinnedTrustManager implements X509TrustManager
{
	private final TrustedKeyStore keyStore;
	/**
	 * Pins are stored in lower case, so pins given in upper-case hex still match the lower-case
	 * fingerprints.
	 */
	private final Set<String> pins = new HashSet<>();
	private final long enforceUntil;

	// Chains already checked, so a resumed connection is not hashed again
	private final Set<X509Certificate> cache = Collections.synchronizedSet(new HashSet<X509Certificate>());

	public PinnedTrustManager(TrustedKeyStore keyStore, String[] pins, long enforceUntil)
	{
		this.keyStore = keyStore;
		this.enforceUntil = enforceUntil;

		for (String pin : pins)
		{
			this.pins.add(pin.toLowerCase(Locale.US));
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		throw new CertificateException("Client certificates are not supported");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		if (chain == null || chain.length == 0)
		{
			throw new CertificateException("Empty certificate chain");
		}

		// Only the leaf is looked up; a hit returns before both the system check and the pin
		// check.
		if (cache.contains(chain[0]))
		{
			return;
		}

		// Runs before pinning, so an untrusted chain fails even when a pin matches.
		keyStore.checkServerTrusted(chain, authType);

		// With enforceUntil 0, a chain without a pin always throws. Otherwise a missing pin throws
		// only while the current time is before enforceUntil, and passes after it.
		if (!isPinned(chain) && (enforceUntil == 0 || System.currentTimeMillis() < enforceUntil))
		{
			throw new CertificateException("No pinned public key in the certificate chain");
		}

		// Added only after both checks succeed, so a chain that failed is checked in full on the
		// next attempt.
		cache.add(chain[0]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return keyStore.getAcceptedIssuers();
	}

	private boolean isPinned(X509Certificate[] chain) throws CertificateException
	{
		for (X509Certificate certificate : chain)
		{
			// Any certificate in the chain may carry the pin: the leaf, an intermediate or the
			// root.
			if (pins.contains(fingerprint(certificate)))
			{
				return true;
			}
		}
		return false;
	}

	private String fingerprint(X509Certificate certificate) throws CertificateException
	{
		try
		{
			// getEncoded() of an X.509 public key is its DER SubjectPublicKeyInfo, which SHA-1
			// reduces to 20 bytes.
			byte[] digest = MessageDigest.getInstance("SHA1").digest(certificate.getPublicKey().getEncoded());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				// & 0xff turns the signed byte into 0 to 255, so %02x always gives exactly two
				// digits; byte -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CertificateException(e);
		}
	}
}
