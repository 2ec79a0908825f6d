package com.ZalraVio.bestsongs;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a toast instead of opening the info dialog.
 */
final class Audioplayer_1589077419_b9a371bd39$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1589077419_b9a371bd39$19(Audioplayer_1589077419_b9a371bd39 audioplayer_1589077419_b9a371bd39)
	{
		outer = audioplayer_1589077419_b9a371bd39;
	}

	final Audioplayer_1589077419_b9a371bd39 outer;
}
