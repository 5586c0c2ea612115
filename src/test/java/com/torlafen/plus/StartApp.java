/*
 * Launches the app's launcher activity as the start command: it starts the servers, optionally
 * switches to a TV configuration, waits for the first real screen, prints its texts and any open
 * dialog, and saves a PNG of the window. The system property tv picks the configuration and the
 * file name. It must run after the app is built, because the activity class is looked up from the
 * merged manifest.
 */
package com.torlafen.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): starts the stand-ins, launches the manifest's launcher activity under
 * Robolectric, prints the texts of its first screen and writes target/start.png (start-tv.png with
 * -Dtv=true). Run by name only: mvn -B -ntp test -Dtest=StartApp [-Dtv=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp-port-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        // StandIns.start returns at once when another sandbox in this JVM has already started the
        // servers.
        StandIns.start();
        boolean tv = Boolean.getBoolean("tv");
        Context app = RuntimeEnvironment.getApplication();
        // Qualifiers and UI mode are changed before the activity is built, so it is created with
        // the landscape 960×540 configuration in television mode.
        if (tv) {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-mdpi");
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // The activity class comes from the manifest's launcher intent rather than being named
        // here, so whatever the manifest marks as launcher is started.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        View root = activity.getWindow().getDecorView();
        // The first screen counts as ready once some text is shown and the "Preparando tu
        // servicio" loading text has gone.
        Screens.until("the first screen", () -> !Screens.texts(root).isEmpty() && !Screens.shows(root, "Preparando tu servicio"));
        // This is wall-clock time: the condition only compares the current time, so the wait holds
        // for about 1.5 s while until keeps polling.
        long settle = System.currentTimeMillis() + 1500;
        Screens.until("the pictures", () -> System.currentTimeMillis() > settle);

        System.out.println("== " + launcher.getComponent().getShortClassName() + (tv ? " (TV)" : " (phone)") + ": texts on screen ==");
        for (String text : Screens.texts(root)) if (!text.trim().isEmpty()) System.out.println(text);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) System.out.println("== dialog on top: " + Screens.texts(dialog.getWindow().getDecorView()));
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality 100 has
        // no effect. The target directory is expected to exist already.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target", tv ? "start-tv.png" : "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
