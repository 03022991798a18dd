/*
 * Carries only the BaseRequest fields; no status data is added here.
 */
package com.solbetor.finder.entities.queries.requests;

public class SocialMediaUpdateStatusRequest extends BaseRequest {
}
