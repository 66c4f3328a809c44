package com.syvivel.djdemikoe;

final class Audio539895$18 implements Runnable {
  final Audio539895 this$0;
  final AudioItem item;

  Audio539895$18(Audio539895 audio539895, AudioItem audioItem) {
    this$0 = audio539895;
    item = audioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio539895.clearTrackInfo(this$0);
    Audio539895.dismissTrackInfoLoading(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio539895.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
