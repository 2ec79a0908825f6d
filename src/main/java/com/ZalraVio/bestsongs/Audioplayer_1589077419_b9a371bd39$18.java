/*
 * Fallback for when no track info is available. It clears and discards the previous info, then
 * shows dialog 2 with only the item's title and location filled in, leaving every other field
 * empty.
 */
package com.ZalraVio.bestsongs;

final class Audioplayer_1589077419_b9a371bd39$18
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.discardTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.fillMissingTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	Audioplayer_1589077419_b9a371bd39$18(Audioplayer_1589077419_b9a371bd39 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1589077419_b9a371bd39 outer;
	final AudioItem item;
}
