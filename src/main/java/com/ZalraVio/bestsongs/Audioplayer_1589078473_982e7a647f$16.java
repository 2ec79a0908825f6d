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
		Audioplayer_1589078473_982e7a647f.access$3300(this.activity, this.item,
				result);
	}

	@Override
	public final void onStatus(String errorMessage, int statusCode) {
		// Only codes -3 and -1 keep the message; all other codes are ignored.
		switch (statusCode) {
		case -3:
		case -1:
			this.activity.lastErrorMessage = errorMessage;
			return;
		default:
			return;
		}
	}
}
