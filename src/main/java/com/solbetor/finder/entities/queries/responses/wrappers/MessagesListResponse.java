/*
 * Binds BaseResponse to MessagesListPayload, so the reply's payload is read as that type.
 */
package com.solbetor.finder.entities.queries.responses.wrappers;

import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.MessagesListPayload;

public class MessagesListResponse extends BaseResponse<MessagesListPayload> {
}
