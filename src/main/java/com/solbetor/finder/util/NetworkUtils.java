/*
 * Network helpers that sign request bodies with HMAC-SHA256, add query parameters to a URL with
 * OkHttp's HttpUrl, and check connectivity. The three methods are independent of each other.
 * GeneralUtils.isOffline calls isNetworkAvailable with the application it holds.
 */
package com.solbetor.finder.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.squareup.okhttp.HttpUrl;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class NetworkUtils
{
	private static final String SIGNING_ALGORITHM = "HmacSHA256";

	/**
	 * HMAC-SHA256 of the UTF-8 body under the UTF-8 key, in Base64 without line breaks.
	 */
	public static String signRequest(String body, String key)
	{
		try
		{
			Charset utf8 = Charset.forName("UTF-8");
			Mac mac = Mac.getInstance(SIGNING_ALGORITHM);
			// HMAC accepts keys of any length, so the key's bytes are used as given without a
			// hashing step.
			mac.init(new SecretKeySpec(key.getBytes(utf8), SIGNING_ALGORITHM));
			return Base64.encodeToString(mac.doFinal(body.getBytes(utf8)), Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException | InvalidKeyException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * The url with each entry added as an encoded query parameter. A null map adds nothing; an
	 * url that does not parse gives null.
	 */
	public static HttpUrl buildUrl(String url, Map<String, String> queryStringParams)
	{
		HttpUrl parsed = HttpUrl.parse(url);

		// Returning early passes a parse failure through as null instead of calling newBuilder on
		// it.
		if (parsed == null || queryStringParams == null)
		{
			return parsed;
		}

		HttpUrl.Builder builder = parsed.newBuilder();
		for (Map.Entry<String, String> entry : queryStringParams.entrySet())
		{
			// addQueryParameter encodes the name and value and appends them, so a parameter of the
			// same name already in the url is kept alongside the new one.
			builder.addQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build();
	}

	/**
	 * True when a network is connected or connecting.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service, or no active network, the device counts as offline.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnectedOrConnecting();
	}
}
