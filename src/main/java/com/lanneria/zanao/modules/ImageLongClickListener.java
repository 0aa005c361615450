/*
 * Handles a long press on an image in the full-screen preview by asking whether to save that
 * image, then downloading and decoding it on a worker thread and handing the bitmap back to the UI
 * thread to write into the gallery. The url list it holds is the same list the preview was built
 * from, so the preview's position indexes it directly.
 */
package com.lanneria.zanao.modules;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cc.shinichi.library.view.listener.OnBigImageLongClickListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import unnamed.AppPathUtils;

public class ImageLongClickListener implements OnBigImageLongClickListener {
    private ArrayList<String> imageUrls;
    private final PhotoModule photoModule;

    public ImageLongClickListener(PhotoModule photoModule, ArrayList<String> list) {
        this.photoModule = photoModule;
        this.imageUrls = list;
    }

    @Override
    public boolean onLongClick(Activity activity, View view, int position) {
        // The dialog cannot be cancelled by back press or outside touch, so it closes only through
        // one of its two buttons.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage("保存图片到相册")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
                })
                .setPositiveButton("保存图片", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download runs on a new thread because Android rejects network I/O on
                        // the main thread.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = null;
                                try {
                                    // The position passed in by the preview picks the url from the
                                    // list, so the list must stay in the preview's order.
                                    URL url = new URL(imageUrls.get(position));
                                    InputStream inputStream = url.openStream();
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The bitmap is copied into a local that is never reassigned
                                // because the inner Runnable may only capture effectively final
                                // variables.
                                Bitmap finalBitmap = bitmap;
                                ((Activity) photoModule.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppPathUtils.saveBitmapToGallery(activity, finalBitmap);
                                    }
                                });
                            }
                        };
                        new Thread(runnable).start();
                        // The dialog closes right after the thread starts and does not wait for
                        // the download to finish.
                        dialog.dismiss();
                    }
                });
            alertDialog.create().show();
        return false;
    }
}
