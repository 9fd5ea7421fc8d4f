/*
 * Shows who is signed in and which server is used, opens the log screen, and signs out. The server
 * shown is the sync URL once settings are complete, and the auth URL before that. Sign-out sets a
 * result carrying EXTRA_SIGNED_OUT, resets through AuthUtilsKt with the auth URL, then finishes.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.utils.AuthUtilsKt;
import com.ixsatra.app.utils.Settings;

/**
 * Settings screen: the signed-in user and server, the stored log, and sign-out. Signing out wipes
 * the app's data and goes back to sign-in; the screens that opened this one (request 95) read
 * EXTRA_SIGNED_OUT from the result and close.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * MUST_CLOSE_ACTIVITY_EXTRA is the same string, so either name reads the same result extra.
     */
    public static final String EXTRA_SIGNED_OUT = "signed_out";
    public static final String MUST_CLOSE_ACTIVITY_EXTRA = EXTRA_SIGNED_OUT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.settings_title);

        // The user line reads "real name (user name)" when a real name is stored, else the user
        // name alone.
        Settings settings = FAApplication.getSettings();
        ((TextView) findViewById(R.id.settings_user)).setText(settings.getRealName() != null ? settings.getRealName() + " (" + settings.getUserName() + ")" : settings.getUserName());
        ((TextView) findViewById(R.id.settings_server)).setText(FAApplication.isSettingsComplete() ? settings.getSyncUrlWithScheme() : settings.getAuthUrl());

        findViewById(R.id.settings_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, LogsActivity.class));
            }
        });
        findViewById(R.id.settings_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
    }

    private void signOut() {
        // The result has to be set before finish for the caller to receive it.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SIGNED_OUT, true));
        AuthUtilsKt.resetAndAuthenticate(FAApplication.getSettings().getAuthUrl());
        finish();
    }
}
