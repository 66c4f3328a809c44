/*
 * Relays the result of a stream metadata load for one audio item to the activity: loaded info is
 * shown as track info, and error codes -1 or -3 store the failing stream URL.
 */
package com.syvivel.djdemikoe;

final class Audio539895$16 implements StreamMetadataTask.LoadListener {
  final Audio539895 activity;
  final AudioItem item;

  Audio539895$16(Audio539895 audio539895, AudioItem audioItem) {
    activity = audio539895;
    item = audioItem;
  }

  @Override
  public final void onLoaded(StreamInfo info) {
    Audio539895.showTrackInfo(activity, item, info);
  }

  @Override
  public final void onError(String streamUrl, int errorCode) {
    switch (errorCode) {
      case -1:
      case -3:
        activity.lastBadUrl = streamUrl;
        return;
      default:
        return;
    }
  }
}
