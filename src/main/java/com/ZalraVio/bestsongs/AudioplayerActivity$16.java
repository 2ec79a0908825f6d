package com.ZalraVio.bestsongs;

/**
 * Load callback bound to one item. It forwards the result together with that item.
 */
final class AudioplayerActivity$16 implements Loader.LoadCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity activity,
                           AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        AudioplayerActivity.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message for later display. Other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this$0.loadErrorMessage = message;
        }
    }
}
