package com.fenvetor.newjersey;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the station screens: sets the screen's content and installs its toolbar as the action
 * bar, with Up shown when a parent screen can be reached. Subclasses supply the hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /** Hands the toolbar's colour on once the subclass has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens that lead to this one. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's colours once known; -1 for a colour that is not known. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called when ads may be loaded late; the screens load theirs. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Ends a subclass's onCreateOptionsMenu, whose own items are in menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean itemsAdded) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be started: one of the class names it lists names an
     * activity of this app. The answer is kept per screen class.
     */
    public static class ParentChecker {

        private final Map<Class<?>, Boolean> answers = new HashMap<Class<?>, Boolean>();

        public ParentChecker() {
        }

        public synchronized boolean isReachable(AndromoActivity activity, String style) {
            Boolean reachable = answers.get(activity.getClass());
            if (reachable == null) {
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        reachable = android.app.Activity.class.isAssignableFrom(Class.forName(name));
                    } catch (ClassNotFoundException e) {
                        reachable = false;
                    }
                    if (reachable) {
                        break;
                    }
                }
                answers.put(activity.getClass(), reachable);
            }
            return reachable;
        }
    }
}
