package com.talnolix.balkisee;

import android.widget.Toast;

final class Audio589648$19 implements Runnable {

final Audio589648 audio;

Audio589648$19(Audio589648 audio) {
 this.audio = audio;
}

@Override
public final void run() {
 // Dismisses dialog 3 before the toast reports that no track info was found.
 audio.removeDialog(3);
 Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
