/*
 * Checks TrackInfo.read against metadata registered through Robolectric's shadow retriever, with
 * no real file behind the path.
 */
package com.Lanvivio.Musica;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** TrackInfo reads each key of a file's metadata, a missing key as "". */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Test
    public void readsEachKeyAndBlanksMissingOnes() {
        String path = "/music/a.mp3";
        // No genre is added, so the missing-key case is covered.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo info = TrackInfo.read(path);
        // The expected order is title, artist, album, genre, year, path; the missing genre comes
        // back as an empty string rather than null.
        assertEquals(asList("Tune", "Ann", "Live", "", "1999", path),
                asList(info.title, info.artist, info.album, info.genre, info.year, info.path));
    }
}
