/*
 * A feedback message with the sender's contact details, a department id and a station id; every
 * field is write-only.
 */
package com.solbetor.finder.entities.queries.requests;

public class FeedbackRequest extends BaseRequest {

    private String comment;
    private int departmentId;
    private String email;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    /**
     * Defaults to false, so a reply is requested only when the setter is called with true.
     */
    private boolean replyRequested;
    /**
     * Stays 0 when no station is given.
     */
    private int stationId;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setReplyRequested(boolean replyRequested) {
        this.replyRequested = replyRequested;
    }

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }
}
