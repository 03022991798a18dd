/*
 * Sends a ProcessScannedBarcodeRequest built by the caller to the scanned-barcode endpoint and
 * expects an EmptyResponse, by filling in the hooks of BaseQuery.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.ProcessScannedBarcodeRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ProcessBarcodeTask extends BaseQuery {

	/**
	 * This field is public, static and not final. getOperationId reads it on every call, so
	 * assigning a new value changes the operation id of every ProcessBarcodeTask, including ones
	 * already constructed.
	 */
	public static int requestCode = 6;
	private final ProcessScannedBarcodeRequest barcodeRequest;

	@Override
	protected BaseRequest createRequest() {
		return buildRequest();
	}

	public ProcessBarcodeTask(Context context, ResponseListener callback, ProcessScannedBarcodeRequest barcodeRequest) {
		super(context, callback);
		this.barcodeRequest = barcodeRequest;
	}

	/**
	 * Returns the stored request itself, not a copy.
	 */
	protected ProcessScannedBarcodeRequest buildRequest() {
		return barcodeRequest;
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/Services/MobileApp/ProcessScannedBarcode";
	}

	@Override
	protected int getOperationId() {
		return requestCode;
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
