package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calletro.ocvpnaio.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a person would after the intro: the launcher screen with the stand-in server's list.
 * The README's start command runs this test; it prints the screen's texts and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void launcherShowsTheServersOfTheServer() throws Exception {
        server = TestEnv.start();
        // TestEnv.reset left AioApplication.i null, so init must run first or the next line throws
        // NullPointerException.
        AioApplication.init(RuntimeEnvironment.getApplication());
        AioApplication.i.firstRunDone();
        final AioActivity activity = Robolectric.buildActivity(AioActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.serverList);
        // List rows come from HTTP answers on other threads; await idles the main looper until
        // they arrive.
        TestEnv.await(() -> list.getCount() > 0);

        View root = activity.getWindow().getDecorView();
        // Laid out at the bitmap's 480x800 so the drawing fills it exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder screen = new StringBuilder();
        texts(root, screen);
        System.out.println("== main screen ==\n" + screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(server.servers.stream().filter(s -> s.on).count(), list.getCount());
        assertTrue(screen.toString().contains(((ShadowSocksServer) list.getItemAtPosition(0)).displayName));
    }

    /**
     * Depth-first. A TextView counts when its own visibility is VISIBLE, even under a hidden
     * parent.
     */
    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }
}
