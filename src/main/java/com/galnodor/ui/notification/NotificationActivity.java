/*
 * Shows a pushed alert text on a scrollable screen and offers a button that opens the splash
 * screen. createIntent stores the message under the "alert" extra, and onCreate reads that extra
 * back and displays it, so callers should build the intent through createIntent.
 */
package com.galnodor.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobapps.client.carvip.R;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.splash.SplashActivity;

public class NotificationActivity extends BaseActivity {

    public static Intent createIntent(Context context, String message){
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("alert", message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.alert_push_activity);
        final TextView textAlert = findViewById(R.id.textAlert);

        Button buttonReturn = findViewById(R.id.btReturn);
        buttonReturn.setOnClickListener(v -> openSplash(v));

        String alertMessage = getIntent().getExtras().getString("alert");

        // The movement method lets a message longer than the view scroll inside it.
        textAlert.setMovementMethod(new ScrollingMovementMethod());
        textAlert.setText(alertMessage);

    }

    private void openSplash(View view) {
        // A new splash activity is started, but this screen is not finished here.
        Intent intent = new Intent(NotificationActivity.this, SplashActivity.class);
        startActivity(intent);
    }
}
