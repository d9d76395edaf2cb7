/*
 * Runs the start through AppDriver.start and, when a screen opens, walks its decor view
 * depth-first to print each visible text or clickable view, then draws the same view into an ARGB
 * bitmap that it writes out as a PNG. Printing reads the view tree as laid out by the activity's
 * setup, so it runs before drawing.
 */
package com.fenlatro.mobile.tripjournal;

import android.app.Activity;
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
 * Starts the app as a phone does (see AppDriver), prints the screen it reaches and saves a PNG of
 * it as target/launcher-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Activity screen = AppDriver.start();
        // AppDriver.follow returns null when the splash screen started no activity, for example
        // when a permission was refused, so there is no screen to print or draw.
        if (screen == null) {
            System.out.println("The app opened no screen.");
            return;
        }
        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root, "  ");
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode set on the
        // class makes draw paint real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the written file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A hidden view ends the recursion for its whole subtree, so nothing under an invisible or
        // gone group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A clickable view that is not a TextView is labelled by its content description; a null
        // label prints the class name alone.
        if (view instanceof TextView || view.isClickable()) {
            CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            String text = label != null ? " \"" + label + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + text
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children get the same indent as their parent, so the printout is one flat list
                // in tree order rather than nested.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
