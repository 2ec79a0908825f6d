package com.ZalraVio.bestsongs;

/**
 * When track info arrives, this callback swaps dialog 3 for dialog 2 after filling the outer info
 * fields.
 */
final class Audioplayer_1589077419_b9a371bd39$17
	implements InfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audioplayer_1589077419_b9a371bd39.access$5300(outer);
		outer.infoTitle = item.title;
		// A null trackinfo leaves artist, album and genre empty. Title and location always come
		// from the item.
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1589077419_b9a371bd39.access$5100(outer);
		// All info fields and trackInfoReady are set before showDialog(2).
		outer.trackInfoReady = true;
		Audioplayer_1589077419_b9a371bd39.access$5500(outer);
		outer.showDialog(2);
	}

	Audioplayer_1589077419_b9a371bd39$17(Audioplayer_1589077419_b9a371bd39 audioplayer_1589077419_b9a371bd39, AudioItem audioitem)
	{
		outer = audioplayer_1589077419_b9a371bd39;
		item = audioitem;
	}

	final Audioplayer_1589077419_b9a371bd39 outer;
	final AudioItem item;
}
