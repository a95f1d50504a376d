/*
 * Splash screen that waits for local broadcasts before moving on. SplashPresenter drives startup
 * and calls back through refreshView, refreshLogout and showError. Navigation needs
 * ACTION_STARTED; when refreshView has started syncing for a logged-in user, it also needs
 * ACTION_LOADED and ACTION_SYNCED. Once ready, it opens ride confirmation, the ride in progress or
 * the main screen, then finishes.
 */
package com.galnodor.ui.splash;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mobapps.client.carvip.R;
import com.galnodor.MobAppsApplication;
import com.galnodor.util.ParseKeys;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.ui.account.LoginActivity;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.ConfirmarActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.parse.ParseUser;

public class SplashActivity extends AppCompatActivity implements SplashViewable {
    private static String TAG = "SplashActivity";

    private MobAppsApplication app;

    private SplashPresenter initializer;

    private AlertDialog dialog;

    /**
     * Ensures at most one navigation even if several broadcasts arrive after the conditions are
     * met.
     */
    private boolean isNavigating = false;

    private boolean receivedStart = false;
    private boolean receivedLoad = false;
    private boolean receivedSync = false;
    /**
     * Set only by refreshView for a logged-in user; until then, ACTION_STARTED alone is enough to
     * navigate.
     */
    private boolean needsSync = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // Applied before setContentView so the layout inflates with the splash theme.
       setTheme(R.style.SplashTheme);

        setContentView(R.layout.splash_activity);
        
        app = (MobAppsApplication)getApplication();

        initializer = new SplashPresenter(this, app.getConfig(), AppRoomDatabase.getInstance(this), app.getDataManager());

        // Lets the content draw behind the status and navigation bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ParseKeys.ACTION_STARTED);
        intentFilter.addAction(ParseKeys.ACTION_LOADED);
        intentFilter.addAction(ParseKeys.ACTION_SYNCED);
        // Registered before initializer.init() so broadcasts sent during startup are not missed;
        // removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);

        initializer.init();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    /**
     * Records which stage finished, then rechecks readiness; null or other actions change nothing.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action != null) {
                if (action.equals(ParseKeys.ACTION_STARTED)) {
                    receivedStart = true;
                } else if (action.equals(ParseKeys.ACTION_LOADED)){
                    receivedLoad = true;
                } else if (action.equals(ParseKeys.ACTION_SYNCED)){
                    receivedSync = true;
                }
                navigateWhenReady();
            }
        }
    };

    /**
     * Synchronized so the flag check and set happen together. Example: with needsSync true,
     * started plus loaded still waits, and the synced broadcast then triggers navigation.
     */
    public synchronized void navigateWhenReady(){

        if(receivedStart && ( (receivedLoad && receivedSync) || !needsSync)) {
            // Verifica se já está navegando para tela. Caso sim, a função não continua operando
            if (isNavigating) {
                return;
            }
            isNavigating = true;

            Intent mainIntent;

            // Checked in order: a ride search in progress wins over a meeting request, and the
            // main screen is the fallback.
            if (app.getDataManager().isSearchingRace()) {
                mainIntent = new Intent(this, ConfirmarActivity.class);
                mainIntent.putExtra(ParseKeys.EXTRA_CONFIRM_RIDE, true);
            } else if (app.getDataManager().isMeetingRequest()) {
                mainIntent = new Intent(this, TrafficCorrida.class);
                mainIntent.putExtra(ParseKeys.EXTRA_RIDE_IN_PROGRESS, true);
            } else {
                mainIntent = new Intent(this, MainActivity.class);
            }

            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    public void refreshView() {

        // Sync starts only with a current Parse user and a non-empty session token.
        if(ParseUser.getCurrentUser() != null && !app.getDataManager().getSessionToken().equalsIgnoreCase("") ){ // Verifica se usuario esta logado e se possui sessao
            app.startUserSync();
            app.startDataSync();

            needsSync = true;
        }

        // Config is prepared before it is refreshed.
        app.getConfig().prepare();
        app.getConfig().refresh();
    }

    @Override
    public void refreshLogout() {

        // Skipped while finishing or while another dialog shows; showError applies the same guard,
        // since both share one dialog field.
        if(isFinishing()){
            return;
        }

        if(dialog != null && dialog.isShowing()){
            return;
        }

        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.activity_main_session_invalid_dialog_title))
                .setMessage(getString(R.string.activity_main_session_invalid_dialog_message))
                .setPositiveButton(getString(R.string.master_ok), this::onSessionDialogConfirmed)
                .setCancelable(false)
                .show();
    }

    /**
     * Logs out, opens the login screen and closes the splash so Back cannot return to it.
     */
    private void onSessionDialogConfirmed(DialogInterface dialog, int which) {
        app.logout();
        startActivity(LoginActivity.newIntent(this));
        finish();
    }

    @Override
    public void showError(int titleRes, int messageRes) {

        if(isFinishing()){
            return;
        }

        if(dialog != null && dialog.isShowing()){
            return;
        }

        dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(titleRes))
                .setMessage(getString(messageRes))
                .setPositiveButton(getString(R.string.activity_splash_try_again), this::onRetryClicked)
                .setCancelable(false)
                .show();
    }

    private void onRetryClicked(DialogInterface dialog, int i) {
        // Retry asks the presenter to run the session check again.
        initializer.checkSession();
    }
}
