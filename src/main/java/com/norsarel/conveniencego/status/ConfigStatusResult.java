/*
 * Wraps a status code for configuration checks; the base class stores it.
 */
package com.norsarel.conveniencego.status;

public class ConfigStatusResult extends StatusResult {
    public ConfigStatusResult(StatusCode statusCode) {
        super(statusCode);
    }
}
