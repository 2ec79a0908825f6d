/*
 * Fills the activity's detail fields for one audio item once track info arrives, then removes
 * dialog 3 and shows dialog 2. Title and location always come from the item; artist, album and
 * genre come from the info, or become empty strings when it is null.
 */
package com.ZalraVio.bestsongs;

final class Audioplayer_1589078473_982e7a647f$17 implements InfoCallback {
	final Audioplayer_1589078473_982e7a647f activity;
	final AudioItem item;

	Audioplayer_1589078473_982e7a647f$17(
			Audioplayer_1589078473_982e7a647f activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.detailTitle = this.item.title;
		if (info != null) {
			this.activity.detailArtist = info.artist;
			this.activity.detailAlbum = info.album;
			this.activity.detailGenre = info.genre;
		} else {
			this.activity.detailGenre = "";
			this.activity.detailAlbum = "";
			this.activity.detailArtist = "";
		}
		// The comment is blanked in both cases, so no earlier value is left behind.
		this.activity.detailComment = "";
		this.activity.detailLocation = this.item.location;
		this.activity.fillMissingTrackInfo();
		this.activity.detailsRequested = true;
		this.activity.discardTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
