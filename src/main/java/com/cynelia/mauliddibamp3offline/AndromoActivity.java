package com.cynelia.mauliddibamp3offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, offers Up where a parent screen
 * can be reached, hands the toolbar colours to the screen and asks it to load its ad once started.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout, which holds the toolbar with id toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        int textColor = toolbarTheme != 0
                ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Called with the toolbar's background colour and its text colour; -1 stands for a colour
     * that is not known.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Called a moment after the screen starts, so that ads load after the content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The options menu that a screen has inflated; the app adds no items of its own to it, and
     * the flag asks for none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, ParentChecker.findParent(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of the screen's parent screens is part of this app.
     */
    public static class ParentChecker {
        /**
         * Every navigation style here goes up to the parent with the toolbar's Up button.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }
}
