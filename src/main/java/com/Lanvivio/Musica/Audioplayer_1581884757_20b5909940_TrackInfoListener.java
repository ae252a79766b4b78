/*
 * Callback from newTrackInfoCallback for one item. It resets the activity's info and fills title,
 * artist and album from the lookup and the file name and description from the item. It then
 * updates the view, sets trackInfoShown, refreshes state and opens dialog 2.
 */
package com.Lanvivio.Musica;

/**
 * Dialog 3 is removed before the info fields are filled, and dialog 2 is shown last, so it sees
 * the values set here.
 */
final class Audioplayer_1581884757_20b5909940_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1581884757_20b5909940 outer;
    final AudioItem item;
    Audioplayer_1581884757_20b5909940_TrackInfoListener(Audioplayer_1581884757_20b5909940 activity,
                                                AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.infoFileName = item.fileName;
        // A null trackInfo gives empty title, artist and album. The comment is always cleared, and
        // the description always comes from the item.
        if (trackInfo != null) {
            // Copied as given, so a null field inside a non-null trackInfo stays null.
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.updateTrackView();
        outer.trackInfoShown = true;
        // Here refreshState comes after trackInfoShown, while the no-info task calls it first.
        outer.refreshState();
        outer.showDialog(2);
    }

}
