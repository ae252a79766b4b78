/*
 * Built by newNoInfoTask, it shows the item without any lookup, filling the file name and
 * description from the item and opening dialog 2.
 */
package com.Lanvivio.Musica;

/**
 * Same steps as the track-info callback, with empty tag fields. Here refreshState runs before the
 * fields are set and before trackInfoShown.
 */
final class Audioplayer_1581884757_20b5909940_NoInfoTask implements Runnable {
    final Audioplayer_1581884757_20b5909940 outer;
    final AudioItem item;

    Audioplayer_1581884757_20b5909940_NoInfoTask(Audioplayer_1581884757_20b5909940 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshState();

        // Title, artist and album stay empty because no lookup ran, while the file name and
        // description still come from the item.
        outer.infoFileName = item.fileName;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.updateTrackView();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

}
