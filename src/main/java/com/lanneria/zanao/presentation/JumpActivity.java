/*
 * Entry point for deep-link URIs. It reads the path query parameter, passes it to eGuideActivity
 * as entrypath with isJump set to whether the parameter was non-empty, and then finishes.
 */
package com.lanneria.zanao.presentation;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

public class JumpActivity extends AppCompatActivity {

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Expects the launching intent to carry a data URI.
        String host = data.getHost();
        String path = data.getPath();
        String url = data.getQueryParameter("path");

        new StringBuilder().append("onCreate: host ").append(host);
        new StringBuilder().append("onCreate: path ").append(path);
        new StringBuilder().append("onCreate: url ").append(url);

        Intent mainIntent = new Intent(this, eGuideActivity.class);
        // A missing or empty parameter sets isJump to false, and entrypath is still put, as null
        // or empty.
        if (url == null || url.isEmpty()) {
            mainIntent.putExtra("isJump", false);
        } else {
            mainIntent.putExtra("isJump", true);
        }
        mainIntent.putExtra("entrypath", url);
        startActivity(mainIntent);
        // finish() follows straight after the launch so this screen leaves the back stack.
        super.onCreate(savedInstanceState);
        finish();
    }
}
