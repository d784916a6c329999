package com.lorrolia.laguthomasaryamp3;

/**
 * Fills the activity's track fields from the looked-up info and opens the track dialog.
 */
final class Audioplayer_1599386028_1d43c257b0$17
  implements TrackInfoListener
{
  final Audioplayer_1599386028_1d43c257b0 activity;
  final AudioItem item;

  Audioplayer_1599386028_1d43c257b0$17(Audioplayer_1599386028_1d43c257b0 paramAudioplayer, AudioItem paramAudioItem)
  {
    activity = paramAudioplayer;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown; the same sequence appears in the other
    // callbacks.
    activity.removeDialog(3);
    
    Audioplayer_1599386028_1d43c257b0.access$4500(activity);
    activity.trackTitle = item.title;
    if (paramTrackInfo != null)
    {
      activity.trackArtist = paramTrackInfo.artist;
      activity.trackAlbum = paramTrackInfo.album;
      activity.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      // Without info, blank strings are used instead of null, and the comment is always cleared.
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackLocation = item.location;
    
    Audioplayer_1599386028_1d43c257b0.access$4300(activity);
    
    // The flag is set before the dialog is shown.
    activity.trackDialogRequested = true;
    
    Audioplayer_1599386028_1d43c257b0.access$4700(activity);
    activity.showDialog(2);
  }
}
