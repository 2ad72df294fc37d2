/*
 * Base class whose screens fill in abstract hooks. onCreate calls the subclass's setContentView
 * first, then either installs the toolbar as action bar, with an up arrow when a parent is
 * reachable, or hides it. onPostCreate later passes the theme's primary and accent colours to
 * onToolbarSwatchReady. A runnable posted to the decor view calls onDelayedAdLoad unless the
 * screen is finishing, and the up arrow simply finishes the screen.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen's content, sets up its toolbar and hands the
 * toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen shows the up arrow.
     */
    public static class ParentHelper {
        /**
         * A screen has a parent to go up to when it was opened from another screen of its task.
         * Only the material toolbar style is built, so the style name changes nothing.
         */
        public boolean checkParent(Activity activity, String style) {
            // A task root has nothing beneath it in the back stack, so there is no screen to
            // return to; a null activity counts as having no parent.
            return activity != null && !activity.isTaskRoot();
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar lives in the subclass's layout; a
        // layout without R.id.toolbar skips all toolbar setup.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
        // Screens that colour the window themselves opt out; setStatusBarColor exists only from
        // API 21, so older devices keep the default bar.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtil.getThemeColor(this, R.attr.colorPrimaryDark));
        }
        // The post queues the call behind the pending layout work, so ads start loading after the
        // content; isFinishing skips screens already closed by then.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The screen's views exist once its onCreate has run, so the toolbar colours are handed on
     * here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar's swatch: its background and the accent that stands out on it.
            onToolbarSwatchReady(ThemeUtil.getThemeColor(this, R.attr.colorPrimary), ThemeUtil.getThemeColor(this, R.attr.colorAccent));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called with the toolbar's background and text colours; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean isDetail) {
        // Ignores the inflater and the isDetail flag and defers to the framework's one-argument
        // version.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the screen beneath by finishing this one, and only when isParentReachable;
        // otherwise the default handling gets the event.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once the screen is shown, so ads load after the content.
     */
    public void onDelayedAdLoad() {
    }
}
