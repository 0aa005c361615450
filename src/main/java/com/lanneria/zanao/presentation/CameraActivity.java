/*
 * Shows a full-screen back-camera preview, saves a JPEG into app-private storage and returns its
 * path to the caller as an activity result. onCreate binds the views and then checks the camera
 * permission. Once the permission is held, either at once or through onRequestPermissionsResult,
 * startCamera waits for the camera provider and bindUseCases attaches preview and capture to this
 * activity's lifecycle. startTake, restartCameraPreview and savePhoto take a View, the shape of
 * click handlers. showResultViews switches between capture mode and review mode.
 */
package com.lanneria.zanao.presentation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanneria.zanao.R;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class CameraActivity extends AppCompatActivity {

    /**
     * Surface the preview use case draws into; found in bindViews and handed to the preview in
     * bindUseCases.
     */
    public PreviewView previewView;

    //拍照
    public Button captureButton;
    /**
     * Stays null until bindUseCases builds it, which is why takePhoto checks it before capturing.
     */
    public ImageCapture imageCapture;
    //预览
    public ImageView photoView;
    //重新拍照
    public Button retakeButton;
    //保存
    public Button saveButton;
    //拍照后保存的图片路径
    public String photoPath;
    //相机
    public Camera camera;
    //相机预览
    public Preview preview;

    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult.
     */
    public final int permissionRequestCode=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_zanao);
        // Views are found before the permission check because that check can start the camera
        // path, and the path later reads previewView.
        bindViews();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        checkCameraPermission();

    }

    /**
     * Starts the camera at once when the permission is already held. Otherwise it asks for the
     * permission and leaves the start to onRequestPermissionsResult. The rationale check only logs
     * which case applies, and the request is made in both cases.
     */
    public final void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            System.out.println("===>需要权限");

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                System.out.println("===>shouldShowRequestPermissionRationale");
            } else {
                System.out.println("===>not shouldShowRequestPermissionRationale");
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);

        } else {
            System.out.println("===>已经获取到了权限");
            //打开相机
            startCamera();
        }
    }

    /**
     * 绑定控件
     */
    public final void bindViews() {
        previewView = findViewById(R.id.pre_view);
        captureButton = findViewById(R.id.capture_button);

        saveButton = findViewById(R.id.save_button);
        retakeButton = findViewById(R.id.retake_button);

        photoView = findViewById(R.id.photo_view);
    }

    public final void startCamera() {
        System.out.println("打开相机");
        // getInstance returns a future, and the provider can't be used until it completes. Binding
        // therefore runs in a listener on the main executor, which is the thread bindToLifecycle
        // expects.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        //检查相机服务初始化完成后的监听
        cameraProviderFuture.addListener(() -> bindUseCases(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    /**
     * 绑定相机
     */
    private void bindUseCases(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            //相机已初始化
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            //相机预览
            preview = new Preview.Builder().build();
            //拍照
            imageCapture = new ImageCapture.Builder().build();
            //后置摄像头
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
            try {
                // Drops any use cases left from an earlier call before binding again.
                cameraProvider.unbindAll();
                //绑定到声明周期
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
                if (preview != null
                        && previewView != null
                        && camera != null) {
                    //让预览视图的取景器表面作为预览用例的提供者
                    preview.setSurfaceProvider(previewView.createSurfaceProvider(camera.getCameraInfo()));
                }
            } catch (Exception exc) {
                // A binding failure is only logged, and the preview then stays empty.
                System.out.println("Use case绑定失败");
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照
     */
    public final void takePhoto() {
        // Names the file from a timestamp of year, month, day, hour, minute and second, joined by
        // underscores. Two captures in the same second produce the same path.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date());
        String fileName = "JPEG_" + timeStamp + ".jpg";
        // The app's private files directory, so writing here needs no storage permission.
        String absolutePath = getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File(absolutePath);
        if (imageCapture == null) {
            // Without the camera permission nothing was bound to capture with.
            return;
        }
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // The callback runs on the main executor, so it can update views directly.
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // photoPath is set only on success; savePhoto returns whatever it holds, which is
                // null if no capture has succeeded.
                photoPath = file.getAbsolutePath();
                photoView.setImageURI(Uri.fromFile(file));
                showResultViews(true);
            }


            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Toast.makeText(CameraActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 拍照成功后显示的视图
     */
    public final void showResultViews(boolean show) {
        if (show) {
            photoView.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            retakeButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
        } else {
            photoView.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            retakeButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because a single permission was requested; a denial is
        // just logged and no preview starts.
        if (requestCode == permissionRequestCode && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            System.out.println("权限获取成功");
        } else {
            System.out.println("你拒绝了权限");
        }
    }

    /**
     * 重新拍照
     */
    public void restartCameraPreview(View view) {
        // The preview use case stays bound the whole time, so going back to capture mode needs no
        // rebinding; photoPath keeps the last file until the next success.
        photoView.setImageURI(null);
        showResultViews(false);
    }

    //返回照片路径
    public void savePhoto(View view) {
        // The path travels under the extra key imagePath, which CaptureAdapterActivity reads.
        // RESULT_OK is sent even when photoPath is null.
        Intent intent = new Intent();
        intent.putExtra("imagePath", photoPath);
        CameraActivity.this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 拍照
     */
    public void startTake(View view) {
        takePhoto();
    }
}
