package com.ea.nimble;

/**
 * Handed in by the app to keep the badge count its own way, in place of the badge notification.
 */
public interface INimbleBadgeProvider {
    Error setBadgeCount(int count, String title, String message);
    int getBadgeCount();
}
