package com.solbetor.finder.events.map.list.updates;

/**
 * Marks the start of a screen session for AccountSession.
 */
public class MapStartEvent {
}
