package com.renvolia.framework.analytics;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only keeps the podcast type
 * that the app reports.
 */
public class Analytics {

    private String podcastType;

    public void setPodcastType(String podcastType) {
        this.podcastType = podcastType;
    }
}
