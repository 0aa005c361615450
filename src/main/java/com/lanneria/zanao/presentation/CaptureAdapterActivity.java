/*
 * Opens CameraActivity once, waits for its result and posts the returned image path as an
 * ImagePathEvent on the default EventBus, then finishes. It sets no layout of its own. onStart
 * launches the camera only while shouldLaunchCamera is true, so coming back to this activity after
 * the camera closes doesn't open it again.
 */
package com.lanneria.zanao.presentation;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import unnamed.ImagePathEvent;

public class CaptureAdapterActivity extends AppCompatActivity {
    public boolean shouldLaunchCamera=true;
    public String imagePath;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final void launchCamera() {
        Intent intent=new Intent(this, com.lanneria.zanao.presentation.CameraActivity.class);
        // 402 is the request code that onActivityResult checks for.
        startActivityForResult(intent, 402);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==402){
            shouldLaunchCamera=false;
            // data is null when the camera screen is left without saving, for example with back,
            // so no event is posted; imagePath inside a non-null result can still be null.
            if (data != null) {
                Bundle extras=data.getExtras();
                imagePath=(String) extras.get("imagePath");
                ImagePathEvent event=new ImagePathEvent(imagePath);
                EventBus.getDefault().post(event);
            }
        }
        // Finishes for any request code, not only 402.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared after launching so that a later onStart, such as when the camera
        // returns, doesn't launch it again.
        if(shouldLaunchCamera){
            launchCamera();
            shouldLaunchCamera=false;
        }
    }
}
