package com.tellera.radio.guatemala;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. Its onCreate sets the screen's layout through the setContentView()
 * hook, makes the layout's Toolbar the action bar, with the Up arrow only when a parent screen is
 * reachable, and once the screen is up reports the toolbar's colours and asks for ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells, once per process, whether any of a screen's parent classes is an activity of this app.
     */
    public static class ReachabilityChecker {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String themeName) {
            if (this.reachable == null) {
                this.reachable = false;
                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        this.reachable = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return this.reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; called inside onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's background and title colours once they are known; -1 is none.
     */
    protected abstract void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor);

    /**
     * Called once the screen is up, to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.isToolbarEnabled() && toolbar != null) {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
                    int titleColor = ThemeUtils.getPrimaryColor(toolbar.getContext());
                    AndromoActivity.this.onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), titleColor);
                }
                AndromoActivity.this.onDelayedAdLoad();
            }
        });
    }

    void setToolbarTitle(int titleResId) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(titleResId);
        } else {
            this.setTitle(titleResId);
        }
    }

    /**
     * The screens inflate their own items first; there are no app-wide items, so the menu shows.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }
}
