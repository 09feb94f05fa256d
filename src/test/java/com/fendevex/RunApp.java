/*
 * Builds its own Get2Server, then waits through AppTest.until until rows exist and the last
 * laid-out row's icon has a drawable. Pictures arrive from worker threads, so an earlier capture
 * would show empty icons. It then prints the tracks from the list, which already carry their
 * albums, and draws the decor view onto a bitmap of the view's own size.
 */
package com.fendevex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendevex.api.Track;
import com.fendevex.api.impl.JamendoGet2ApiImpl;

import get2.Get2Server;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app, as the README's run command: the stand-in get2 server, then MainActivity in
 * Robolectric; prints the chart's rows and saves target/screenshot.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        JamendoGet2ApiImpl.baseUrl = new Get2Server("stubs/server/get2/data.txt").url();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // getChildCount counts only laid-out rows, so the last of those stands for the rows on
        // screen, not the whole list.
        AppTest.until(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.icon)).getDrawable() != null);
        for (int i = 0; i < list.getCount(); i++) {
            Track track = (Track) list.getItemAtPosition(i);
            System.out.println(track.getName() + " - " + track.getAlbum().getArtistName());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
