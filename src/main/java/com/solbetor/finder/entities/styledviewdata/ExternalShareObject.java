/*
 * Holds the subject and body text for sharing the app by email, both read-only and null when
 * absent.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.io.Serializable;

public class ExternalShareObject implements Serializable {

    private String shareAppEmailSubject;
    private String shareAppEmailBody;

    public String getShareAppEmailSubject() {
        return shareAppEmailSubject;
    }

    public String getShareAppEmailBody() {
        return shareAppEmailBody;
    }
}
