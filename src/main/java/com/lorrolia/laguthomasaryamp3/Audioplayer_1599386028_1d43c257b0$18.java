package com.lorrolia.laguthomasaryamp3;

/**
 * Fallback that opens the track dialog with only the title and location, all other fields blank.
 */
final class Audioplayer_1599386028_1d43c257b0$18
  implements Runnable
{
  final Audioplayer_1599386028_1d43c257b0 activity;
  final AudioItem item;

  Audioplayer_1599386028_1d43c257b0$18(Audioplayer_1599386028_1d43c257b0 paramAudioplayer, AudioItem paramAudioItem)
  {
    activity = paramAudioplayer;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    
    Audioplayer_1599386028_1d43c257b0.access$4500(activity);
    
    // This call comes before the fields are set here, but after them in the TrackInfoListener
    // path.
    Audioplayer_1599386028_1d43c257b0.access$4700(activity);
    
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackLocation = item.location;
    
    Audioplayer_1599386028_1d43c257b0.access$4300(activity);
    
    activity.trackDialogRequested = true;
    activity.showDialog(2);
  }
}
