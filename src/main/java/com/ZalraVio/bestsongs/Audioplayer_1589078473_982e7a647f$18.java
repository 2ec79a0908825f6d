/*
 * Fills the same detail fields as the track-info callback but with no info at all: only title and
 * location come from the item, while artist, album, genre and comment are emptied, and dialog 2 is
 * shown after dialog 3 is removed.
 */
package com.ZalraVio.bestsongs;

final class Audioplayer_1589078473_982e7a647f$18 implements Runnable {
	final Audioplayer_1589078473_982e7a647f activity;
	final AudioItem item;

	Audioplayer_1589078473_982e7a647f$18(
			Audioplayer_1589078473_982e7a647f activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.discardTrackInfoDialog();
		this.activity.detailTitle = this.item.title;
		this.activity.detailGenre = "";
		this.activity.detailAlbum = "";
		this.activity.detailArtist = "";
		this.activity.detailComment = "";
		this.activity.detailLocation = this.item.location;
		this.activity.fillMissingTrackInfo();
		this.activity.detailsRequested = true;
		this.activity.showDialog(2);
	}
}
