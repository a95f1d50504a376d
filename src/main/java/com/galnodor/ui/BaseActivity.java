/*
 * Subclasses call setContentLayout before setupToolbar, because setupToolbar acts only on the
 * toolbar that lookup stored. The side-menu handler turns each menu id into a screen launch, a
 * dial intent or a sign-out. The session and application accessors cast getApplication to
 * MobAppsApplication, so every subclass depends on the application being that class.
 */
package com.galnodor.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnodor.MobAppsApplication;
import com.galnodor.data.PreferenceManager;
import com.galnodor.ui.account.LoginActivity;
import com.galnodor.ui.account.profile.ProfileActivity;
import com.galnodor.ui.historic.RideHistoryActivity;
import com.galnodor.ui.share.ShareActivity;
import com.galnodor.ui.wallet.WalletActivity;
import com.google.android.material.navigation.NavigationView;
import com.mobapps.client.carvip.R;

/**
 * Base of the app's screens: the layout with its toolbar, and the application's shared state.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until setContentLayout runs, and it stays null when the layout has no view with the id
     * toolbar. Both setupToolbar variants check for that.
     */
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
            // The navigation icon acts like the back key, so a subclass that overrides
            // onBackPressed, as LoginActivity does, also handles this tap.
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        // Checked on its own because the theme may supply an action bar even when the layout has
        // no toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setupToolbar(@StringRes int title) {
        setupToolbar();
        // The title is set after the toolbar becomes the action bar, so it shows on the toolbar.
        setTitle(title);
    }

    public MobAppsApplication getMobAppsApplication() {
        // Throws ClassCastException if the application object is of another class.
        return (MobAppsApplication) getApplication();
    }

    public PreferenceManager getSession() {
        return getMobAppsApplication().getDataManager();
    }

    /**
     * Sends the local broadcast kept for later (PreferenceManager.hasPendingAction) and forgets it.
     */
    public void handlePendingAction() {
        // takePendingAction yields null when nothing waits. Otherwise the stored string becomes
        // the action of the broadcast Intent.
        String action = getSession().takePendingAction();
        if (action != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        }
    }

    /**
     * The side menu: each item opens its screen; the screen's drawer, if any, closes.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes before the next screen starts, so it is already shut when this screen
        // comes back to the front.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawers();
        }
        int id = item.getItemId();
        if (id == R.id.action_login) {
            startActivity(LoginActivity.newIntent(this));
        } else if (id == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.action_wallet) {
            startActivity(new Intent(this, WalletActivity.class));
        } else if (id == R.id.action_history) {
            startActivity(new Intent(this, RideHistoryActivity.class));
        } else if (id == R.id.action_share) {
            startActivity(new Intent(this, ShareActivity.class));
        } else if (id == R.id.action_phone) {
            String phone = getMobAppsApplication().getConfig().getPhoneNumber();
            // An empty or null number from the config falls back to the phone_number string
            // resource.
            if (phone == null || phone.isEmpty()) {
                phone = getString(R.string.phone_number);
            }
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } else if (id == R.id.action_logout) {
            getMobAppsApplication().logout();
            // CLEAR_TOP removes any screens above an existing login screen in the task. finish
            // then drops this screen, so back does not return to it after sign-out.
            startActivity(LoginActivity.newIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else {
            // Unknown ids return false, so NavigationView does not mark the item as selected.
            return false;
        }
        return true;
    }
}
