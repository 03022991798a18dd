/*
 * Counterpart of ClearNotificationRegistrationTask: it posts a NotificationsRegistrationRequest
 * built by the caller to the endpoint that sets the Android registration id, with operation id
 * 12321 and an EmptyResponse type. Only the path and the id differ between the two tasks, so one
 * request class serves both.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.NotificationsRegistrationRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SetNotificationRegistrationTask extends BaseQuery {
	/**
	 * Held as given and returned by createRequest without copying.
	 */
	private final NotificationsRegistrationRequest registrationRequest;

	public SetNotificationRegistrationTask(Context context, ResponseListener callback,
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
		return "/Services/MobileApp/Notifications/AndroidRegistrationIdSet";
	}

	@Override
	protected int getOperationId() {
		return 12321;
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
