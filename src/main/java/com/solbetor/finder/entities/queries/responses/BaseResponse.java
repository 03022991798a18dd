/*
 * The payload type is a parameter bounded by BasePayload, so each use fixes which payload class
 * getPayload returns without a cast. The response code, error code, message and payload form the
 * serialized reply, while the raw body and the originating request ride along outside it.
 */
package com.solbetor.finder.entities.queries.responses;

import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;

/**
 * The envelope of every reply: ResponseCode 1 is success, any other code is a failure described by
 * ErrorCode and Message. The raw body and the request that produced the reply are kept alongside,
 * but are never serialized.
 */
public class BaseResponse<PAYLOAD extends BasePayload> {

    /**
     * Error codes the server sends that the app treats specially.
     */
    public enum ErrorCodes {
        /**
         * Each constant holds the integer the server sends, so compare getErrorCode() with
         * getValue(), not with the ordinal: INVALID_REQUEST_SIGNAL_HASH has ordinal 0 but value 1.
         */
        INVALID_REQUEST_SIGNAL_HASH(1),
        SOCIAL_MEDIA_NOT_GRANTED(2);

        private final int value;

        ErrorCodes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private int responseCode;
    private int errorCode;
    private String message;
    private PAYLOAD payload;
    /**
     * The request has a setter but no getter, so nothing in this class reads it back; rawResponse
     * keeps the body text as given.
     */
    private transient String rawResponse;
    private transient BaseRequest request;

    /**
     * Leaves responseCode at 0, which is not the success code 1, so a reply that was never filled
     * in reads as a failure.
     */
    public BaseResponse() {
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PAYLOAD getPayload() {
        return payload;
    }

    public void setPayload(PAYLOAD payload) {
        this.payload = payload;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public void setRequest(BaseRequest request) {
        this.request = request;
    }
}
