/*
 * Holds a description fixed at construction and int counters that start at 0 and are set
 * afterwards. empty() always returns the same shared instance, whose description is empty and
 * whose counters stay 0.
 */
package com.talnolix.balkisee;

/**
 * The statistics of a Shoutcast v1 live stream, as its /7.html page lists them. The screens treat
 * the one instance from empty() as "no statistics".
 */
final class ShoutcastInfo {
    /**
     * Shared by every caller of empty(), so a change to its fields would show up in every "no
     * statistics" result.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    private final String description;

    /** Non-zero when the stream is online. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    ShoutcastInfo(String description) {
        this.description = description;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song title; "" when there is none. */
    String getDescription() {
        return description;
    }
}
