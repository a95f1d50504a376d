package com.galnodor.ui;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galnodor.MobAppsApplication;
import com.galnodor.data.PreferenceManager;
import com.mobapps.client.carvip.R;

/**
 * Base of the app's screens: the layout with its toolbar, and the application's shared state.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Shows the layout; its view with the id toolbar, if any, becomes the screen's toolbar.
     */
    public void setContentLayout(@LayoutRes int layout) {
        setContentView(layout);
        toolbar = findViewById(R.id.toolbar);
    }

    /**
     * Makes the toolbar the action bar, with a way back.
     */
    public void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setupToolbar(@StringRes int title) {
        setupToolbar();
        setTitle(title);
    }

    public MobAppsApplication getMobAppsApplication() {
        return (MobAppsApplication) getApplication();
    }

    public MobAppsApplication getApp() {
        return getMobAppsApplication();
    }

    public PreferenceManager getSession() {
        return getMobAppsApplication().getSession();
    }
}
