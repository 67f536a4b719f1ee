/*
 * Base activity for every screen. onCreate lets the subclass set its layout, then makes the
 * layout's toolbar the action bar, with an up arrow only when isParentReachable allows it.
 * onPostCreate passes the theme's primary colour to onToolbarSwatchReady. The first onResume posts
 * onDelayedAdLoad. Up navigation starts the first parent class that loads and finishes this
 * screen.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, puts the layout's toolbar up as the
 * action bar, hands the toolbar colour to the subclass once its controls are inflated, navigates
 * up to a reachable parent screen and starts the delayed ad load once the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen that can be started.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True if the activity names a parent class that can be loaded; style picks the up arrow's look. */
        public boolean isReachable(Context c, String style) {
            // Any other kind of Context gives false; the answer depends only on getParentClass
            // finding a class it can load.
            return c instanceof AndromoActivity && ((AndromoActivity) c).getParentClass() != null;
        }
    }

    /**
     * Set on the first onResume, so the ad load is posted once per instance and not on every
     * return to the foreground.
     */
    private boolean adLoadPosted = false;

    public String[] getParentClassNamesArray() {
        // No parents by default, so getParentClass returns null and the home item goes to the
        // default handling.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen's controls exist; -1 means no colour for either argument. */
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before the toolbar lookup below, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme has no colorPrimary, which becomes -1; the
        // theme colour argument is always -1 here.
        int toolbarColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posting to the decor view runs the load after onResume has returned, not inside it.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(stringRes);
        }
    }

    /** Finishes the screen's options menu; no default items are added here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        // android.R.id.home is the up arrow; with no parent class that loads, the event goes to
        // AppCompatActivity.
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP reuses a parent instance already in the task and removes the screens above
            // it; finish() drops this screen even when no parent was in the stack.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        // The first name that loads wins: with {"a.Missing", "a.Home"}, a.Home is returned.
        // Returns null when none load.
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Try the next one.
            }
        }
        return null;
    }
}
