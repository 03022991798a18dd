/*
 * Holds one status code, given at construction and drawn from a fixed set of success and failure
 * outcomes.
 */
package com.norsarel.conveniencego.status;

public class StatusResult
{
    public enum StatusCode   {
        Success,
        Failed,
        SDKNotRegistered,
        InvalidProfile,
        ActionNotPermittedByConfig,
        InvalidPaymentAccountInProfile,
        InvalidLoyaltyAccountInProfile,
        InvalidConfig
    }

    public StatusResult(StatusCode statusCode) {
        this.status = statusCode;
    }

    private StatusCode status;
}
