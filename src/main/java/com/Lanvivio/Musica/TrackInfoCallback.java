/*
 * One-method interface, so callers can pass a lambda.
 */
package com.Lanvivio.Musica;

/* TrackInfoCallback
    Told of the track info read from a track's local file.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
