/*
 * Describes one social network: its identity, the screens it is offered on, and whether the user
 * is signed in. loggedIn is the only field with a setter.
 */
package com.solbetor.finder.entities.unsorted;

import java.io.Serializable;
import java.util.List;

/**
 * A social network the user can share to. Locations are the screens it is offered on (1 check-in,
 * 2 games).
 */
public class SocialMedia implements Serializable {

    private int id;
    private String name;
    private List<Integer> locations;
    private boolean available;
    private boolean loggedIn;
    private boolean supportsCheckinImage;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getLocations() {
        return locations;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isAvailableInScreen(int screen) {
        // A null list means the network is offered nowhere. contains boxes the int, so screen 2
        // matches a stored Integer 2. Example: locations [1] gives true for 1 and false for 2.
        return locations != null && locations.contains(screen);
    }

    public boolean supportsCheckinImage() {
        return supportsCheckinImage;
    }
}
