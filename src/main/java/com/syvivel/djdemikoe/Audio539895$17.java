package com.syvivel.djdemikoe;

final class Audio539895$17 implements DetailsCallback {
  final Audio539895 activity;
  final AudioItem item;

  Audio539895$17(Audio539895 audio539895, AudioItem audioItem) {
    activity = audio539895;
    item = audioItem;
  }

  @Override
  public final void onDetailsLoaded(TrackDetails details) {
    // Closes the wait dialog before showing the track info. Null details leave artist, album and
    // year empty rather than null, and the shoutcast field is always cleared.
    activity.removeDialog(Audio539895.METADATA_WAIT_DIALOG);
    Audio539895.clearTrackInfo(activity);
    activity.trackInfoTitle = item.title;
    if (details != null) {
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio539895.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    Audio539895.dismissTrackInfoLoading(activity);
    activity.showDialog(Audio539895.TRACK_INFO_DIALOG);
  }
}
