/*
 * Relays a loader's results for one audio item to the activity: a finished load goes to
 * onItemLoaded along with the item, and status reports may update the activity's last error
 * message.
 */
package com.ZalraVio.bestsongs;

final class Audioplayer_1589078473_982e7a647f$16 implements Loader.LoadCallback {
	final Audioplayer_1589078473_982e7a647f activity;
	final AudioItem item;

	Audioplayer_1589078473_982e7a647f$16(
			Audioplayer_1589078473_982e7a647f activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		this.activity.onItemLoaded(this.item, result);
	}

	@Override
	public final void onStatus(String errorMessage, int statusCode) {
		// Only NOT_FOUND and CANNOT_READ keep the message; all other codes are ignored.
		switch (statusCode) {
		case Loader.NOT_FOUND:
		case Loader.CANNOT_READ:
			this.activity.lastErrorMessage = errorMessage;
			return;
		default:
			return;
		}
	}
}
