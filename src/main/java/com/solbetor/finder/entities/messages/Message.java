/*
 * Serializable inbox entry whose only field that can change after it is filled is status, through
 * setStatus.
 */
package com.solbetor.finder.entities.messages;

import java.io.Serializable;

/**
 * One inbox message. Status 1 is unopened. Types 1 and 2 carry a campaign in data.
 */
public class Message implements Serializable {

    private int id;
    private int type;
    private int status;
    private String body;
    private String campaignGuid;
    /**
     * Kept as raw text; nothing in this class parses it.
     */
    private String data;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public String getCampaignGuid() {
        return campaignGuid;
    }

    public String getData() {
        return data;
    }
}
