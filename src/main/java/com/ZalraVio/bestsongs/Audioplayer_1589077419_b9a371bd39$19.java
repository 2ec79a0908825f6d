/*
 * Failure path: removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ZalraVio.bestsongs;

import android.widget.Toast;

final class Audioplayer_1589077419_b9a371bd39$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1589077419_b9a371bd39$19(Audioplayer_1589077419_b9a371bd39 activity)
	{
		outer = activity;
	}

	final Audioplayer_1589077419_b9a371bd39 outer;
}
