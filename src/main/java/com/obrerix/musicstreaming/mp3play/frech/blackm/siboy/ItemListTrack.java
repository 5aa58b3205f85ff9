/*
 * Holds one playlist entry as four final strings. The class is Serializable so an ArrayList of
 * entries can travel as the SONGS extra between the preview screen and PlayerService.
 */
package com.obrerix.musicstreaming.mp3play.frech.blackm.siboy;

import java.io.Serializable;

/**
 * One track of a playlist: a URL to stream, or a local path in "offline" mode.
 */
public class ItemListTrack implements Serializable {

    /**
     * Compared with the TRACKID broadcast extra to find which list entry is playing.
     */
    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
