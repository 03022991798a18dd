/*
 * Sends one registration id string, stored exactly as passed and null until set.
 */
package com.solbetor.finder.entities.queries.requests;

public class NotificationsRegistrationRequest extends BaseRequest {

    private String registrationId;

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
