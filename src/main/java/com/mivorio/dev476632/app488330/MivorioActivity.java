package com.mivorio.dev476632.app488330;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, sets its toolbar as the action bar
 * and gives it an Up arrow to the app's root screen when there is one to go up to.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a screen of this app above it: the first of its parent class
     * names is the app's root screen, which is reachable from every other screen.
     */
    public static class ParentCheck {
        /**
         * @param style the look of the Up control; it does not change the answer
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null || names.length == 0 || names[0].equals(activity.getClass().getSimpleName())) {
                return null;
            }
            try {
                Class<?> cls = activity.getClassLoader().loadClass(activity.getPackageName() + "." + names[0]);
                return Activity.class.isAssignableFrom(cls) ? cls : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /** Sets the screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[]{
                android.support.v7.appcompat.R.attr.colorPrimary, android.support.v7.appcompat.R.attr.colorAccent});
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        colors.recycle();
        AdHelper.launch(this, new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by the subclass's onCreateOptionsMenu once it has filled the menu.
     *
     * @return whether the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentCheck.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Whether the screen colours its window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the ad network is ready for this screen. */
    public void onDelayedAdLoad() {
    }

    /** Told the toolbar's title and accent colours (-1 for none). */
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
    }
}
