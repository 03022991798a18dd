/*
 * Adds nothing to BaseRequest; the class alone names the action.
 */
package com.solbetor.finder.entities.queries.requests;

public class SocialMediaSignoutRequest extends BaseRequest {
}
