package com.ZalraVio.bestsongs;

/**
 * Fallback that shows dialog 2 with only the item's title and location, leaving the other info
 * fields empty.
 */
final class Audioplayer_1589077419_b9a371bd39$18
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1589077419_b9a371bd39.access$5300(outer);
		// Unlike the track-info callback, this call runs before the info fields are filled.
		Audioplayer_1589077419_b9a371bd39.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1589077419_b9a371bd39.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	Audioplayer_1589077419_b9a371bd39$18(Audioplayer_1589077419_b9a371bd39 audioplayer_1589077419_b9a371bd39, AudioItem audioitem)
	{
		outer = audioplayer_1589077419_b9a371bd39;
		item = audioitem;
	}

	final Audioplayer_1589077419_b9a371bd39 outer;
	final AudioItem item;
}
