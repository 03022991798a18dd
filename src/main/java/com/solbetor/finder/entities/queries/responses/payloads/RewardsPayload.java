/*
 * Wraps the loyalty account details of a reply, null when the reply carries none.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.rewards.AccountDetails;

public class RewardsPayload extends BasePayload {

    private AccountDetails accountDetails;

    public AccountDetails getAccountDetails() {
        return accountDetails;
    }
}
