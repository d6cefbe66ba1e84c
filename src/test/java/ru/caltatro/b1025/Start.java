/*
 * Starts the app under Robolectric as the launcher would, with no networks, and follows one
 * activity hand-off if the first activity starts another. It then advances real and looper time,
 * prints the visible view tree and renders the window into a PNG image.
 */
package ru.caltatro.b1025;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric is the Android host here. It launches the app's launcher activity as
 * the system would, follows a hand-off to another activity, prints what the screen shows and saves
 * the window as target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The host's part: an installed WebView, and the network this machine has (no internet).
        WebAppDriver.installWebView();
        final Context context = RuntimeEnvironment.getApplication();
        // Removing every network makes the app start as a device without connectivity would.
        shadowOf(context.getSystemService(ConnectivityManager.class)).clearAllNetworks();

        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // This is null when the launched activity started nothing, and then the launched activity
        // is the one shown.
        final Intent handOff = shadowOf(activity).getNextStartedActivity();
        if (handOff != null) {
            // This needs an explicit component in the intent, because the activity class is loaded
            // by that name.
            activity = Robolectric.buildActivity(Class.forName(handOff.getComponent().getClassName())
                .asSubclass(Activity.class), handOff).setup().get();
        }
        // The 20 steps of 50 ms give one second of sleep and looper time together, so posted tasks
        // and background work can settle.
        for (int step = 0; step < 20; step++) WebAppDriver.idle(50);

        final View window = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        print(window);
        // Drawing needs a measured and laid-out tree, and these sizes fix the image at 1080 by
        // 1920 pixels.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    /**
     * Walks the tree depth first, printing a WebView's last loaded URL, a TextView's text, or the
     * class name of a view from the app's package.
     */
    private static void print(View view) {
        // Returning here also skips the whole subtree under a hidden view.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println("WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getClass().getName().startsWith("ru.caltatro.b1025")) {
            System.out.println("View: " + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
