/*
 * Drives one app start through the AppHost rule and reports what the resulting top activity shows.
 * Its class and action-bar title go to standard output, then printTexts walks the decor view tree.
 * Finally the same decor view is drawn into an ARGB_8888 bitmap and compressed to a PNG file,
 * relative to the working directory.
 */
package ru.brisavia.couirier;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: taps the app's icon under Robolectric as the host (AppHost), lets the app come to
 * rest, prints the top screen's title and visible texts and saves the screen as target/screen.png.
 * Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void start() throws IOException {
        Activity screen = host.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Title: " + screen.getActionBar().getTitle());
        View root = screen.getWindow().getDecorView();
        printTexts(root);

        // Bitmap.createBitmap rejects a zero width or height, so this step relies on the decor
        // view having been measured and laid out by the time launch returns.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so returning here prunes
        // the whole hidden subtree at once.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint, so an empty phone box with a hint prints the
            // hint; a hint may be null, which the next check skips.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
