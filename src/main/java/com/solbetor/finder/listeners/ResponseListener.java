package com.solbetor.finder.listeners;

import android.os.Handler;

import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.queries.BaseQuery;

/**
 * Receives the results of a BaseQuery. The operation id is the query's getOperationId, so one
 * listener can tell several queries apart.
 */
public interface ResponseListener {
    /**
     * Response code 1.
     */
    public void onSuccess(int operationId, BaseResponse<? extends BasePayload> response);

    /**
     * Any other response code, and requests that never reached the network.
     */
    public void onFailure(int operationId, BaseResponse<? extends BasePayload> response);

    /**
     * The server refused the request hash; the query is passed along so it can be sent again.
     */
    public void onInvalidRequestHash(int operationId, BaseResponse<? extends BasePayload> response,
            BaseQuery<? extends BasePayload, ? extends BaseRequest> query);

    /**
     * Results are dispatched on this handler's thread. A null handler gets no dispatch.
     */
    public Handler getHandler();
}
