/*
 * Returns the social media list as held; it is null when the reply leaves it out.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.unsorted.SocialMedia;

import java.util.List;

public class SocialMediaUpdateStatusPayload extends BasePayload {

    private List<SocialMedia> socialMedias;

    public List<SocialMedia> getSocialMedias() {
        return socialMedias;
    }
}
