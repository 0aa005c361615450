/*
 * Starts eGuideActivity in a fresh task that replaces the old one, plays the splash scale and
 * fade-out transition and finishes at once.
 */
package com.lanneria.zanao.presentation;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanneria.zanao.R;

public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mainIntent = new Intent(this, eGuideActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TASK works only together with NEW_TASK; with the earlier setFlags the final set is
        // CLEAR_TOP, NEW_TASK and CLEAR_TASK.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SplashActivity.this.startActivity(mainIntent);
        // Called right after startActivity so the splash transition applies to this launch.
        overridePendingTransition(R.anim.zanao_splash_scale, R.anim.zanao_splash_alpha_out);
        SplashActivity.this.finish();
    }
}
