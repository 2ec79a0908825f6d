/*
 * Runs three intents through a full activity start in turn. show builds each screen, keeps running
 * the services it starts until its list adapter has items, prints the visible rows and draws the
 * window into a PNG in the folder that start creates.
 */
package com.ZalraVio.bestsongs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: opens the launcher screen and the other two screens by
 * explicit intent, runs the services that they start, prints each list and saves a PNG of each
 * screen in target/screens. Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        File folder = new File("target/screens");
        folder.mkdirs();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        show(launcher, folder);
        show(new Intent(Host.app(), Audioplayer_1589077419_b9a371bd39.class), folder);
        show(new Intent(Host.app(), Audioplayer_1589078473_982e7a647f.class), folder);
    }

    @SuppressWarnings("unchecked")
    private static void show(Intent intent, File folder) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the window visible; the cast requires
        // each screen to be an AudioplayerScreen, whose list is read below.
        AudioplayerScreen screen = (AudioplayerScreen) Robolectric.buildActivity(cls, intent).setup().get();
        // Services the screen starts are only queued by Robolectric, so each pass runs them before
        // checking whether the adapter has filled.
        Host.idleUntil(() -> {
            Host.runStartedServices();
            return screen.list.getAdapter().getItemCount() > 0;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println(cls.getSimpleName() + " lists:");
        // Prints only rows laid out as children, not every adapter item, and each child must be a
        // TextView.
        for (int i = 0; i < screen.list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) screen.list.getChildAt(i)).getText());
        }
        View decor = screen.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(folder, cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }
}
