package com.seltevo.cotf.icampus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry (manifest, AutoStartReceiver, BootService, UnCeHandler): opens MainActivity and
 * finishes.
 */
public class HYLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
