/*
 * Built by the owner's newInfoFailureTask for when track info cannot be fetched. It leaves the
 * info fields and trackInfoShown as they were and opens no dialog 2.
 */
package com.Lanvivio.Musica;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and tells the user the track info could not be fetched.
 */
final

class Audioplayer_1581884537_f5a4420894_MissingInfoToast
implements
java.lang.Runnable
{

Audioplayer_1581884537_f5a4420894_MissingInfoToast(com.Lanvivio.Musica.Audioplayer_1581884537_f5a4420894 enclosing)
{
  this.owner = enclosing;
}

@Override
final public void run()
{
{

owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

}
}

final
com.Lanvivio.Musica.Audioplayer_1581884537_f5a4420894
owner
;
}
