/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ZalraVio.bestsongs;

import android.widget.Toast;

final class Audioplayer_1589078473_982e7a647f$19 implements Runnable {
	final Audioplayer_1589078473_982e7a647f activity;

	Audioplayer_1589078473_982e7a647f$19(
			Audioplayer_1589078473_982e7a647f activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
