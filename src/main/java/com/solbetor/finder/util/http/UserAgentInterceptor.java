/*
 * An OkHttp interceptor that rebuilds each outgoing request with one fixed User-Agent and passes
 * it on down the chain.
 */
package com.solbetor.finder.util.http;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Replaces the User-Agent header of every request it sees with the given one.
 */
public class UserAgentInterceptor implements Interceptor
{
	private final String userAgent;

	public UserAgentInterceptor(String userAgent)
	{
		this.userAgent = userAgent;
	}

	@Override
	public Response intercept(Chain chain) throws IOException
	{
		// header replaces every existing User-Agent value, whereas addHeader would add another
		// one.
		Request request = chain.request().newBuilder()
				.header("User-Agent", userAgent)
				.build();
		return chain.proceed(request);
	}
}
