/*
 * Callback built per item by newTrackInfoCallback. It clears the owner's info, takes artist, album
 * and genre from the lookup and the title and location from the item, then updates the view and
 * opens dialog 2.
 */
package com.Lanvivio.Musica;

/**
 * Fills the owner's track-info fields for one item, then refreshes the view and shows dialog 2.
 */
final

class Audioplayer_1581884537_f5a4420894_TrackInfoListener
implements
com.Lanvivio.Musica.TrackInfoCallback
{

Audioplayer_1581884537_f5a4420894_TrackInfoListener(com.Lanvivio.Musica.Audioplayer_1581884537_f5a4420894 enclosing, com.Lanvivio.Musica.AudioItem item)
{
  this.owner = enclosing;
  this.item = item;
}

@Override
final public void onTrackInfo(com.Lanvivio.Musica.TrackInfo trackInfo)
{
{

owner.removeDialog(3);
owner.clearTrackInfo();
owner.infoTitle = item.title;

// A null trackInfo still shows the dialog, with artist, album and genre left empty.
if (trackInfo != null) {

// Copied as given, so a null field inside a non-null trackInfo stays null.
owner.infoArtist = trackInfo.artist;
owner.infoAlbum = trackInfo.album;
owner.infoGenre = trackInfo.genre;

}

else {

owner.infoArtist = owner.infoGenre = "";
owner.infoAlbum = "";

}

owner.infoComment = "";
owner.infoLocation = item.location;
// The fields are all set before updateTrackView and showDialog, so both show the new values.
owner.updateTrackView();
owner.trackInfoShown = true;
// refreshState runs after trackInfoShown is set, so it sees the flag as true.
owner.refreshState();
owner.showDialog(2);

}
}

final
com.Lanvivio.Musica.Audioplayer_1581884537_f5a4420894
owner
;
final
com.Lanvivio.Musica.AudioItem
item
;
}
