/*
 * Built by newNoInfoTask, it fills all six info fields from the item alone and opens dialog 2
 * without any lookup.
 */
package com.Lanvivio.Musica;

/**
 * Fallback that shows the item with only its title and location, clearing every other info field.
 */
final

class Audioplayer_1581884537_f5a4420894_NoInfoTask
implements
java.lang.Runnable
{

Audioplayer_1581884537_f5a4420894_NoInfoTask(com.Lanvivio.Musica.Audioplayer_1581884537_f5a4420894 enclosing, com.Lanvivio.Musica.AudioItem item)
{
  this.owner = enclosing;
  this.item = item;
}

@Override
final public void run()
{
{

owner.removeDialog(3);
owner.clearTrackInfo();
// Unlike the callback version, refreshState runs here before the info fields are filled in.
owner.refreshState();
owner.infoTitle = item.title;
// The chained assignment sets artist and genre to the same empty string. With album and comment
// also empty, only title and location show.
owner.infoArtist = owner.infoGenre = "";
owner.infoAlbum = "";
owner.infoComment = "";
owner.infoLocation = item.location;
owner.updateTrackView();
owner.trackInfoShown = true;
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
