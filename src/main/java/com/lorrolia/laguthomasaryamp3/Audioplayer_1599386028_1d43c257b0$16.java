package com.lorrolia.laguthomasaryamp3;

/**
 * Forwards media info results for one item to the activity and keeps only some warnings.
 */
final class Audioplayer_1599386028_1d43c257b0$16
  implements MediaInfoFetcher.Listener
{
  final Audioplayer_1599386028_1d43c257b0 activity;
  final AudioItem item;

  Audioplayer_1599386028_1d43c257b0$16(Audioplayer_1599386028_1d43c257b0 paramAudioplayer, AudioItem paramAudioItem)
  {
    activity = paramAudioplayer;
    item = paramAudioItem;
  }
  
  @Override
  public final void onInfoLoaded(MediaInfo paramMediaInfo)
  {
    Audioplayer_1599386028_1d43c257b0.access$2900(activity, item, paramMediaInfo);
  }
  
  @Override
  public final void onWarning(String paramString, int paramInt)
  {
    // Only warning codes -3 and -1 are kept as the activity's last warning; other codes are
    // dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      activity.lastWarning = paramString;
    }
  }
}
