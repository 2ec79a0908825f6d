/*
 * Bridges a Loader callback back to the activity for one captured audio item. A finished load goes
 * to onItemLoaded along with that item, and a status report may leave its text in
 * loadErrorMessage.
 */
package com.ZalraVio.bestsongs;

final class AudioplayerActivity$16 implements Loader.LoadCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity,
                           AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.onItemLoaded(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only NOT_FOUND and CANNOT_READ store the message for later display. Other codes are
        // ignored.
        if ((code == Loader.NOT_FOUND) || (code == Loader.CANNOT_READ)) {
            activity.loadErrorMessage = message;
        }
    }
}
