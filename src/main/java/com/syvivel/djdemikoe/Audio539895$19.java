package com.syvivel.djdemikoe;

import android.widget.Toast;

final class Audio539895$19 implements Runnable {
  final Audio539895 activity;

  Audio539895$19(Audio539895 audio539895) {
    activity = audio539895;
  }

  @Override
  public final void run() {
    // Closes the wait dialog and shows a toast instead of the track info.
    activity.removeDialog(Audio539895.METADATA_WAIT_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
