package ir.dallevik.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app. Starts MainActivity as the launcher does (or with the
 * site link in -Dlink as its data), prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void launch() throws Exception {
        Voice.server = System.getProperty("voice.server", Voice.server);
        String link = System.getProperty("link", "");
        Intent i = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        i.setClassName("ir.dallevik.app", "ir.dallevik.app.MainActivity");
        var controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        // what is on top: the started activity if the link opened one
        var started = org.robolectric.Shadows.shadowOf(controller.get()).getNextStartedActivity();
        android.app.Activity top = controller.get();
        if (started != null) top = Robolectric.buildActivity(
                (Class<? extends android.app.Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
        View v = top.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 2160);
        for (String t : Screens.texts(v)) System.out.println(t);
        Bitmap b = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target").mkdirs();
        try (var out = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: target/screen.png");
    }
}
