package com.Lanvivio.Musica;

/**
 * Same steps as the track-info callback, with empty tag fields. Here access$5500 runs before the
 * fields are set and before trackInfoShown.
 */
final class Audioplayer_1581884757_20b5909940$18 implements Runnable {
    final Audioplayer_1581884757_20b5909940 outer;
    final AudioItem item;

    Audioplayer_1581884757_20b5909940$18(Audioplayer_1581884757_20b5909940 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1581884757_20b5909940.access$5300(outer);
        Audioplayer_1581884757_20b5909940.access$5500(outer);

        outer.infoFileName = item.fileName;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;

        Audioplayer_1581884757_20b5909940.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

}
