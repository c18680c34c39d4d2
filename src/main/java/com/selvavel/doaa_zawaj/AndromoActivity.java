/*
 * Abstract base for the app's screens. onCreate first registers the application context with
 * ConnectivityChecker. It then lets the subclass set its layout. If the subclass enables a
 * toolbar, onCreate installs that toolbar as the support action bar and shows Up only when the
 * subclass reports a reachable parent. Subclasses supply analytics names, parent class names and
 * behaviour flags through the abstract methods. ParentResolver answers reachability from the
 * manifest's parent declaration.
 */
package com.selvavel.doaa_zawaj;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and puts the layout's toolbar in as the action
 * bar. Up (android.R.id.home) is handled by AppCompat, which opens the manifest parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the checker already has its context when any subclass
        // layout or view code calls it.
        ConnectivityChecker.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            // Needs the layout installed by setContentView() to contain a Toolbar with id toolbar.
            // findViewById only works after the content view is set, which is why this comes
            // second.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /** Called with a header image's colours; this screen has none, so nothing calls it here. */
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The menu is already inflated by the caller; the flag is not used. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Returns the base Activity's answer, which decides whether the already inflated menu is
        // displayed.
        return super.onCreateOptionsMenu(menu);
    }

    static class ParentResolver {
        /** True when the manifest gives the activity a parent to go Up to. */
        boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
