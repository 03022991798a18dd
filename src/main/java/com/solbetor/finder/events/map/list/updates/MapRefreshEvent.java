package com.solbetor.finder.events.map.list.updates;

/**
 * Asks the station map and list to load their stations again.
 */
public class MapRefreshEvent {
}
