package com.ZalraVio.bestsongs;

/**
 * Loader callback tied to one AudioItem. It hands the load result back to the outer instance
 * together with that item.
 */
final class Audioplayer_1589077419_b9a371bd39$16
	implements Loader.LoadCallback
{

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		Audioplayer_1589077419_b9a371bd39.access$3300(outer, item, loadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only message codes -3 and -1 are stored in lastMessage. Messages with any other code are
		// dropped.
		if (i == -3 || i == -1)
		{
			outer.lastMessage = s;
		}
	}

	Audioplayer_1589077419_b9a371bd39$16(Audioplayer_1589077419_b9a371bd39 audioplayer_1589077419_b9a371bd39, AudioItem audioitem)
	{
		outer = audioplayer_1589077419_b9a371bd39;
		item = audioitem;
	}

	final Audioplayer_1589077419_b9a371bd39 outer;
	final AudioItem item;
}
