/*
 * Built per item by newLoadListener. Results go to the owner's applyLoadResult, and some statuses
 * set the owner's failedPath.
 */
package com.Lanvivio.Musica;

/**
 * Load-result listener bound to one AudioItem. It hands results to the owner together with that
 * item.
 */
final

class Audioplayer_1581884537_f5a4420894_TrackLoadListener
implements
com.Lanvivio.Musica.ItemLoader.LoadResultListener
{

Audioplayer_1581884537_f5a4420894_TrackLoadListener(com.Lanvivio.Musica.Audioplayer_1581884537_f5a4420894 enclosing, com.Lanvivio.Musica.AudioItem item)
{
  this.owner = enclosing;
  this.item = item;
}

@Override
final public void onLoadResult(com.Lanvivio.Musica.LoadResult loadResult)
{
{

// Passes the item bound at construction, so a late result still goes with the item that started
// its load.
owner.applyLoadResult(item, loadResult);

}
}

@Override
final public void onStatus(java.lang.String path, int status)
{
{

// Only statuses -3 and -1 record the path on the owner. All other statuses are ignored.
if ((status == -3) || (status == -1)) {

// Each matching status overwrites the last path, and nothing here clears it.
owner.failedPath = path;

}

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
