/*
 * Shows the track info dialog for one audio item when no details are available, filling only the
 * title and description and leaving the other fields empty.
 */
package com.syvivel.djdemikoe;

final class Audio539895$18 implements Runnable {
  final Audio539895 activity;
  final AudioItem item;

  Audio539895$18(Audio539895 audio539895, AudioItem audioItem) {
    activity = audio539895;
    item = audioItem;
  }

  @Override
  public final void run() {
    // The wait dialog is removed and the stored track info is cleared before the new values are
    // written.
    activity.removeDialog(Audio539895.METADATA_WAIT_DIALOG);
    Audio539895.clearTrackInfo(activity);
    Audio539895.dismissTrackInfoLoading(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio539895.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(Audio539895.TRACK_INFO_DIALOG);
  }
}
