package com.lorrolia.laguthomasaryamp3;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched: it removes dialog 3 and shows a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
final class Audioplayer_1599386028_1d43c257b0$19
  implements Runnable
{
  final Audioplayer_1599386028_1d43c257b0 activity;

  Audioplayer_1599386028_1d43c257b0$19(Audioplayer_1599386028_1d43c257b0 paramAudioplayer)
  {
    activity = paramAudioplayer;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
