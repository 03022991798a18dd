/*
 * Describes one call that clears the device's Android registration id on the notifications
 * service. It holds a NotificationsRegistrationRequest built by the caller and hands it to the
 * BaseQuery machinery it extends, together with a fixed endpoint path, operation id 123321 and an
 * EmptyResponse type.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.NotificationsRegistrationRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ClearNotificationRegistrationTask extends BaseQuery {
	/**
	 * Assigned once in the constructor. createRequest returns this same object rather than a copy,
	 * so the caller's instance is the one that gets sent.
	 */
	private final NotificationsRegistrationRequest registrationRequest;

	public ClearNotificationRegistrationTask(Context context, ResponseListener callback,
			NotificationsRegistrationRequest request) {
		super(context, callback);

		registrationRequest = request;
	}

	@Override
	protected BaseRequest createRequest() {
		return buildRequest();
	}

	protected NotificationsRegistrationRequest buildRequest() {
		return registrationRequest;
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/Services/MobileApp/Notifications/AndroidRegistrationIdClear";
	}

	@Override
	protected int getOperationId() {
		return 123321;
	}

	@Override
	protected Type getResponseType() {
		return new TypeToken<EmptyResponse>() {
		}.getType();
	}

	@Override
	protected String getQueryName() {
		return getClass().getSimpleName();
	}
}
