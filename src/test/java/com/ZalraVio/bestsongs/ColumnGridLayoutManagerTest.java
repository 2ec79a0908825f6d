package com.ZalraVio.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The span count of a screen's list, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private RecyclerView list;

    /** Opens the launcher screen with its list laid out at the given multiple of the screen width. */
    private int spanCountAt(int screens) {
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).create();
        list = controller.get().list;
        resize(screens);
        controller.start().resume().visible();
        return layOut(screens);
    }

    private void resize(int screens) {
        int width = screens * ScreenUtils.getScreenWidth(list.getContext());
        list.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private int layOut(int screens) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(screens * ScreenUtils.getScreenWidth(list.getContext()), list.getWidth());
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    public void onAPhoneTheSpanCountStays() {
        assertEquals(2, spanCountAt(3));
    }

    @Test
    @Config(qualifiers = "large")
    public void onATabletTheFirstLayoutSetsTheSpanCountWhoseColumnsAreClosestToTheReference() {
        // The reference column is half the screen; a list three screens wide fits six of them.
        assertEquals(6, spanCountAt(3));
        // The listener has removed itself: a later layout leaves the span count.
        resize(5);
        assertEquals(6, layOut(5));
    }
}
