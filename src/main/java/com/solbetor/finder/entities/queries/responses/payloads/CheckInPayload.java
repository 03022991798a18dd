/*
 * The getter returns the stored list itself, which stays null unless it was populated.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import java.util.List;

/**
 * The ids of the networks the check-in could not be shared to.
 */
public class CheckInPayload extends BasePayload {

    private List<Integer> errorSocialMedias;

    public List<Integer> getErrorSocialMedias() {
        return errorSocialMedias;
    }
}
