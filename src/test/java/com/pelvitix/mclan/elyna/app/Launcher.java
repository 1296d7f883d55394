/*
 * Launches the app's main screen under Robolectric and reports on it, printing the screen title
 * and the text of the track list and controls, then saving a drawing of the whole window as a PNG.
 * The one test takes the activity from AppHost, runs the host so queued work can finish, and only
 * then reads the views. The native graphics mode makes the drawing produce real pixels.
 */
package com.pelvitix.mclan.elyna.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host: `mvn -q test -Dtest=Launcher`. Prints what the screen
 * shows and writes a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio494375 activity = host.launch(null).get();
        // The host runs for 2000 ms first, so the list and controls have been filled before they
        // are read.
        host.run(2000);

        System.out.println("Title: " + activity.getTitle());
        ViewGroup list = activity.findViewById(R.id.recycler);
        System.out.println("Tracks:");
        printTexts(list, "  ");
        System.out.println("Controls:");
        printTexts(activity.findViewById(R.id.music_controls), "  ");

        View decor = activity.getWindow().getDecorView();
        // The decor view needs a measure and layout pass at a fixed 1080 by 1920 size before
        // drawing. Without it the views have no size and the bitmap would stay empty.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("user.dir"), "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    private static void printTexts(View view, String indent) {
        // Visible TextViews print their text, and any TextView subclass counts too. A hidden
        // TextView is skipped. A ViewGroup is searched whatever its visibility. The indent is
        // passed on unchanged, so nested text prints flat.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
