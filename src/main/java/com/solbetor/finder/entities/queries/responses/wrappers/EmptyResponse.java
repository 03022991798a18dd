package com.solbetor.finder.entities.queries.responses.wrappers;

import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;

/**
 * A reply whose payload carries nothing of its own; callers read only the code and message.
 */
public class EmptyResponse extends BaseResponse<BasePayload> {
}
