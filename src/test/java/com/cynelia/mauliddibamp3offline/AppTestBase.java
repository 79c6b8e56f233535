package com.cynelia.mauliddibamp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: the host helper, the media player stand-in and the ways a user acts on a
 * screen (tap a row, pick a context or options menu entry).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.class, Host.ManagedDialogs.class})
public abstract class AppTestBase {
    static final String MANAGER = "com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.";
    static final String EXTRA = "com.cynelia.mauliddibamp3offline.extra.";
    static final int TRACK_MILLIS = 2000;

    Context app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        // The host's media stack: every source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    static AudioItem item(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = "About " + title;
        builder.type = type;
        return builder.build();
    }

    /**
     * Leaves a fresh playlist file with these tracks, as an earlier run of the screen does.
     */
    static void savePlaylist(Context context, AudioItem... items) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = Audio546855.class.getName();
        builder.items = new ArrayList<>(Arrays.asList(items));
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio546855_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
    }

    /**
     * Records the local broadcasts with the given actions.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Lets the clock run, with the host running whatever comes due.
     */
    static void advance(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
            Host.settle();
        }
    }

    static View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(index);
    }

    static void tapRow(Activity activity, int index) {
        row(activity, index).performClick();
        Host.settle();
    }

    /**
     * The titles of a view's context menu, as a long press shows it.
     */
    static List<String> contextMenu(Activity activity, View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < menu.size(); index++) {
            titles.add(String.valueOf(menu.getItem(index).getTitle()));
        }
        return titles;
    }

    /**
     * The entry with this title in the view's context menu.
     */
    static MenuItem contextItem(Activity activity, View view, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            if (title.equals(String.valueOf(menu.getItem(index).getTitle()))) {
                return menu.getItem(index);
            }
        }
        throw new AssertionError("No context menu entry " + title + " in " + contextMenu(activity, view));
    }

    /**
     * Picks the entry with this title from the view's context menu, as a long press and a tap do.
     */
    static boolean pickContext(Activity activity, View view, String title) {
        boolean handled = activity.onContextItemSelected(contextItem(activity, view, title));
        Host.settle();
        return handled;
    }

    static MenuItem optionsItem(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        if (item == null) {
            throw new AssertionError("No options menu item " + activity.getResources().getResourceEntryName(id));
        }
        return item;
    }

    /**
     * Picks an options menu item as the toolbar does.
     */
    static void pickOption(Activity activity, int id) {
        activity.onMenuItemSelected(0, optionsItem(activity, id));
        Host.settle();
    }
}
