package com.talnolix.balkisee;

import android.widget.Toast;

final class Audio589659$19 implements Runnable {
	final Audio589659 this$0;
	
	Audio589659$19(Audio589659 audio589659) {
		this$0 = audio589659;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
