/*
 * Opens the app from its launcher entry through the Host rule and prints every shown text view
 * with its resource entry name. It then draws the decor view into an ARGB bitmap of the screen's
 * laid-out size and writes it as a full-quality PNG.
 */
package com.jalvaro.tafseerequran3_1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app from its launcher entry under Robolectric, prints the texts that the
 * player screen shows and saves the screen as target/screen.png. Run by `mvn test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Rule public final Host host = new Host();

    @Test
    public void start() throws Exception {
        View screen = host.launch().get().getWindow().getDecorView();
        print(screen);
        // Native graphics mode makes the draw produce real pixels, and the decor view already has
        // a size because setup laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen to " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            // A text view without an id is printed under its parent's id and enabled state, so a
            // label inside a clickable row shows the row's name. That parent must have an id,
            // because getResourceEntryName throws for one it cannot find.
            View named = view.getId() == View.NO_ID ? (View) view.getParent() : view;
            System.out.println(named.getResources().getResourceEntryName(named.getId()) + ": ["
                    + ((TextView) view).getText() + "]" + (named.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
