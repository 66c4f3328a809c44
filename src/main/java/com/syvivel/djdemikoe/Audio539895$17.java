package com.syvivel.djdemikoe;

final class Audio539895$17 implements DetailsCallback {
  final Audio539895 this$0;
  final AudioItem item;

  Audio539895$17(Audio539895 audio539895, AudioItem audioItem) {
    this$0 = audio539895;
    item = audioItem;
  }

  @Override
  public final void onDetailsLoaded(TrackDetails details) {
    // Closes dialog 3 before showing dialog 2. Null details leave artist, album and year empty
    // rather than null, and the shoutcast field is always cleared.
    this$0.removeDialog(3);
    Audio539895.clearTrackInfo(this$0);
    this$0.trackInfoTitle = item.title;
    if (details != null) {
      this$0.trackInfoArtist = details.artist;
      this$0.trackInfoAlbum = details.album;
      this$0.trackInfoYear = details.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio539895.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    Audio539895.dismissTrackInfoLoading(this$0);
    this$0.showDialog(2);
  }
}
