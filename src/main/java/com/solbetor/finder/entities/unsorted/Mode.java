/*
 * Carries only a mode id, read-only and with no logic.
 */
package com.solbetor.finder.entities.unsorted;

import java.io.Serializable;

public class Mode implements Serializable {

    private int modeId;

    public int getModeId() {
        return modeId;
    }
}
