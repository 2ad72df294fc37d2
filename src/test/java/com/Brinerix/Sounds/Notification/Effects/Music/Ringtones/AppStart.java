/*
 * Runs as a JUnit test so Maven can start the app without a device. Host supplies the services and
 * drives the loopers, and then the launched screen's decor view is walked for its text and drawn
 * into a bitmap.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command of README (mvn -B -q test -Dtest=AppStart): launches the activity that the
 * manifest's LAUNCHER filter names, lets the services run, prints what the screen shows and
 * writes a PNG of it (target/screen.png, or -Dscreen=path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // Takes the first activity in this package that answers MAIN with LAUNCHER; if there is
        // none, get(0) throws.
        String name = host.app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // launch returns only after Host has run the services the screen starts, so the printed
        // text includes whatever they delivered.
        Activity screen = host.launch(Class.forName(name).asSubclass(Activity.class)).get();
        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen " + name + " shows:");
        print(decor);
        // The bitmap takes the decor's laid-out size, and NATIVE graphics mode makes draw render
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String path = System.getProperty("screen", "target/screen.png");
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + path);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden text
        // never prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
