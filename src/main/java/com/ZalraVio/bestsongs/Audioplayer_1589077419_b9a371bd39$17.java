/*
 * Receives the track info result for one item. It removes dialog 3, rebuilds the activity's info
 * fields from the item's title and location plus the artist, album and genre from the result,
 * marks the info ready and shows dialog 2.
 */
package com.ZalraVio.bestsongs;

final class Audioplayer_1589077419_b9a371bd39$17
	implements InfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.infoTitle = item.title;
		// A null info leaves artist, album and genre empty. Title and location always come
		// from the item.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is always cleared, whether or not info arrived.
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.fillMissingTrackInfo();
		outer.trackInfoReady = true;
		outer.discardTrackInfoDialog();
		outer.showDialog(2);
	}

	Audioplayer_1589077419_b9a371bd39$17(Audioplayer_1589077419_b9a371bd39 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1589077419_b9a371bd39 outer;
	final AudioItem item;
}
