/*
 * Launches one app screen under Robolectric's native graphics and dumps it for a person to read.
 * start() resolves the activity class from the screen name and, on request, seeds a playlist that
 * adds two entries served by a local StreamServer. It then launches the activity and hands the
 * window's decor view to print and to writePng. print writes one line per visible page, text or
 * described button; writePng draws the same tree into a bitmap. A showing dialog and the latest
 * toast are printed after the screen, and the server is closed at the end.
 */
package com.cynelia.mauliddibamp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynelia.mauliddibamp3offline.stubs.StreamServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the screen named by -Dscreen (Audio546855 or Html147565) through the host
 * helper, prints what it shows and writes target/screen-NAME.png. The media player stand-in plays
 * every source as two seconds of sound. It checks nothing and is not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends AppTestBase {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio546855");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        StreamServer server = null;
        // Boolean.getBoolean reads the system property and is true only when it equals "true",
        // ignoring case.
        if (Boolean.getBoolean("remote")) {
            // -Dremote=true: a playlist left by an earlier run also holds a track and a live stream
            // of the stand-in server on this machine.
            server = new StreamServer(new File("src/main/assets"), "Night Song", 128, 8);
            Resources resources = app.getResources();
            String[] files = resources.getStringArray(R.array.Audio546855_track_files);
            String[] titles = resources.getStringArray(R.array.Audio546855_track_titles);
            // Two slots go past the bundled tracks: with three files, indices 0 to 2 are assets, 3
            // is the first file fetched over HTTP and 4 is the live stream.
            AudioItem[] items = new AudioItem[files.length + 2];
            for (int index = 0; index < files.length; index++) {
                items[index] = item(files[index], titles[index], AudioItem.Type.ASSET);
            }
            // The server's folder is src/main/assets relative to the working directory, so
            // files[0] as an asset path is also a path the server can serve.
            items[files.length] = item(server.url("/" + files[0]), "Remote Tone", AudioItem.Type.URL);
            items[files.length + 1] = item(server.url("/stream"), "Live Stream", AudioItem.Type.LIVE_STREAM);
            savePlaylist(app, items);
            System.out.println("Stand-in server: " + server.url("/"));
        }
        Activity activity = Host.launch(screen).get();
        System.out.println("Screen: " + name);
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        // getLatestDialog can return a dialog that was already dismissed, hence the isShowing
        // check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        writePng(activity.getWindow().getDecorView(), new File("target/screen-" + name + ".png"));
        if (server != null) {
            server.close();
        }
    }

    /**
     * An invisible view returns before the recursion, so its whole subtree is skipped. A view
     * prints at most one line, tried in the order WebView, non-empty TextView, clickable view with
     * a description. The indent is passed on unchanged, so the output stays flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "Text: " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "Button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                print(group.getChildAt(index), indent);
            }
        }
    }

    private static void writePng(View root, File file) {
        try {
            // createBitmap rejects a zero width or height, which a view that was never laid out
            // reports; the floor of 1 still yields a picture.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getPath());
        } catch (Exception | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }
}
