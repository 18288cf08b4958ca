package com.soldario.announcermobilelegendsmp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content through the setContentView() hook, puts up
 * the toolbar with an Up arrow when a parent screen is reachable, tells the screen the toolbar's
 * colours, and adds the app-wide menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Matched in onOptionsItemSelected, so a screen's own item with this id would be taken for
     * About.
     */
    private static final int MENU_ABOUT = Menu.FIRST + 1000;

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True to have the status bar take the theme's dark primary colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle() != null ? getTitle().toString() : "";
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    /**
     * The class names of the screens that lead to this one.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the screen is set up, with the toolbar's background and title colours; -1 when
     * a colour is unknown.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, which finds R.id.toolbar in this content.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a screen that turns it off, gets no support action bar
        // from it and no Up arrow.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // setStatusBarColor exists only from Lollipop on; older devices keep the theme's status
        // bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // Posted, so the screen's own onCreate has set up its views first.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                int toolbarTheme = ThemeUtils.resolveResourceId(AndromoActivity.this, R.attr.toolbar_theme);
                // With no toolbar theme set, -1 tells onToolbarSwatchReady the title colour is
                // unknown.
                int titleColor = toolbarTheme != 0
                        ? ThemeUtils.getTitleTextColor(ThemeUtils.createThemedContext(AndromoActivity.this, toolbarTheme))
                        : -1;
                onToolbarSwatchReady(ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary), titleColor);
            }
        });
    }

    /**
     * Falls back to the activity title when there is no support action bar, as when the toolbar is
     * off or missing.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Adds the app-wide items below the screen's own. The flag is false at every caller.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean screenItemsOnly) {
        if (!screenItemsOnly) {
            // CATEGORY_SECONDARY places About after the screen's own items.
            menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY, R.string.menu_about);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only closes this screen, so the user lands on whatever screen is below it in
                // the back stack.
                finish();
                return true;
            case MENU_ABOUT:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class NavigationHelper {

        /**
         * True if a class named in the screen's parent class names exists and is not the screen's
         * own class. The style is not used.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity))
                return false;
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // An entry naming the screen's own class does not count, so a screen is never
                    // its own Up target.
                    if (Class.forName(className) != activity.getClass())
                        return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app.
                }
            }
            return false;
        }
    }
}
