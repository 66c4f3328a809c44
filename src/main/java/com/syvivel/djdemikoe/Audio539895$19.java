package com.syvivel.djdemikoe;

import android.widget.Toast;

final class Audio539895$19 implements Runnable {
  final Audio539895 this$0;

  Audio539895$19(Audio539895 audio539895) {
    this$0 = audio539895;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast (duration 1) instead of dialog 2.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
