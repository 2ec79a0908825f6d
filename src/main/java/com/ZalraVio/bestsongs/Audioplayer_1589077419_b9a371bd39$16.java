package com.ZalraVio.bestsongs;

/**
 * Loader callback tied to one AudioItem. It hands the load result back to the outer instance
 * together with that item.
 */
final class Audioplayer_1589077419_b9a371bd39$16
	implements Loader.LoadCallback
{

	@Override
	public final void onLoaded(LoadResult result)
	{
		outer.onItemLoaded(item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only messages with NOT_FOUND and CANNOT_READ are stored in lastMessage. Messages with any
		// other code are dropped.
		if (code == Loader.NOT_FOUND || code == Loader.CANNOT_READ)
		{
			outer.lastMessage = message;
		}
	}

	Audioplayer_1589077419_b9a371bd39$16(Audioplayer_1589077419_b9a371bd39 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1589077419_b9a371bd39 outer;
	final AudioItem item;
}
