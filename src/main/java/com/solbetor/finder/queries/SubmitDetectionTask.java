/*
 * Submits a detection report to the beacons endpoint. The caller builds the
 * SubmitDetectionRequest, and this class only names the path, operation id 1234321 and the
 * EmptyResponse type for BaseQuery.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.SubmitDetectionRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SubmitDetectionTask extends BaseQuery {
	/**
	 * Final and assigned once, so each task instance always sends the same request.
	 */
	private final SubmitDetectionRequest detectionRequest;

	@Override
	protected BaseRequest createRequest() {
		return buildRequest();
	}

	public SubmitDetectionTask(Context context, ResponseListener callback, SubmitDetectionRequest request) {
		super(context, callback);

		detectionRequest = request;
	}

	/**
	 * No defaults or checks are applied here, so a null passed to the constructor is returned as
	 * null.
	 */
	protected SubmitDetectionRequest buildRequest() {
		return detectionRequest;
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/Services/MobileApp/Beacons/SubmitDetection";
	}

	@Override
	protected int getOperationId() {
		return 1234321;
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
