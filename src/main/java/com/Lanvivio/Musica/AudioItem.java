/*
 * An immutable, serializable record of one track, built from a URL, title, description and type,
 * with the file name derived once in the constructor.
 */
package com.Lanvivio.Musica;

import android.net.Uri;

import java.io.Serializable;

/**
 * One track of a playlist. An "audio" track is downloaded through the audio cache and then played;
 * a "stream" track is played from its URL.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    final String title;
    final String description;
    /** The track's URL. */
    final String location;
    /** "audio" or "stream". */
    final String type;
    /** The last path segment of location. */
    final String fileName;

    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
        this.fileName = Uri.parse(location).getLastPathSegment();
    }
}
