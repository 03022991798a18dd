/*
 * Has no fields of its own; only the BaseRequest fields are sent.
 */
package com.solbetor.finder.entities.queries.requests;

public class SupportRequest extends BaseRequest {
}
