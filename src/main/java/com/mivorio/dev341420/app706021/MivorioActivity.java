package com.mivorio.dev341420.app706021;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar as the action bar, and calls the
 * screen's hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen's parent can be reached: it can when the screen's parent class
     * names array names a class of the app.
     */
    static class NavigationHelper {

        boolean isReachable(MivorioActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not a class of this app: not reachable through it.
                }
            }
            return false;
        }
    }

    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimaryDark));
        }
        adHandler.postDelayed(delayedAdLoad, 1000L);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives the toolbar a palette swatch: the screens get the theme's colour and no
        // swatch text colour.
        onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the toolbar's colour and its text colour (-1 for the theme's) are known. */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
    }

    /** Called a second after the screen is created, for ads that wait for the screen to settle. */
    public void onDelayedAdLoad() {
    }

    /**
     * Completes the options menu the screen inflated; handled says whether the screen's menu is
     * already complete without the base's part, which has no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
