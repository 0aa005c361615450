/*
 * Starting in the constructor, downloads an image from a URL on a new thread, decodes it to a
 * Bitmap, and writes it to the given directory under a timestamped name. It then asks the media
 * scanner to index the file. When the thread finishes, it sends an empty message to a Handler,
 * which shows statusMessage as a toast. The callback field is stored but never called here.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageSaver {
    public final Context context;
    public final String fileName;
    public final String directory;
    public final String url;
    public ImageSaveCallback callback;
    public Bitmap bitmap;
    /**
     * Stays as the default text when a non-IOException exception is caught, because only the
     * success path and the IOException catch change it.
     */
    public String statusMessage = "失败";
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(context, statusMessage, Toast.LENGTH_SHORT).show();
        }
    };
    public interface ImageSaveCallback {}
    public ImageSaver(Context context, String url, String directory, ImageSaveCallback callback) {
        this.callback = callback;
        this.directory = directory;
        this.context = context;
        this.url = url;
        // The extension is chosen by the first match in order .jpeg, .jpg, .png, .gif, with .jpeg
        // as the fallback; for example, ".../a.png?x=1" gives "photo<millis>.png". url must be
        // non-null here, because contains throws on null.
        if(url.contains(".jpeg")) {
            this.fileName = "photo" + System.currentTimeMillis() + ".jpeg";
        } else if(url.contains(".jpg")) {
            this.fileName = "photo" + System.currentTimeMillis() + ".jpg";
        } else if(url.contains(".png")) {
            this.fileName = "photo" + System.currentTimeMillis() + ".png";
        } else if(url.contains(".gif")) {
            this.fileName = "photo" + System.currentTimeMillis() + ".gif";
        } else {
            this.fileName = "photo" + System.currentTimeMillis() + ".jpeg";
        }
        Runnable saveFileRunnable = new Runnable(){
            @Override
            public void run() {
                try {
                    // An empty url skips the download and leaves bitmap null, so saveToGallery
                    // throws IOException and the failure text is set.
                    if(!TextUtils.isEmpty(url)) {
                        InputStream in = new URL(url).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    saveToGallery();
                    statusMessage = "图片保存成功";
                } catch (IOException e) {
                    statusMessage = "图片保存失败";
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent after success and after either caught exception, so a toast follows those
                // outcomes.
                handler.sendMessage(handler.obtainMessage());
            }
        };
        new Thread(saveFileRunnable).start();
    }
    public final void saveToGallery() throws IOException {
        File fileFolder = new File(directory);
        if (!fileFolder.exists()) { // 如果目录不存在，则创建一个目录
            fileFolder.mkdirs();
        }

        if (bitmap == null) {
            throw new IOException("not an image: " + url);
        }
        // directory is joined without a separator, so it must end with one; for example,
        // "/sdcard/Pics" plus "photo1.png" gives "/sdcard/Picsphoto1.png".
        File file = new File(directory + fileName);// 将要保存图片的路径
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        // The format comes from the text after the last dot in fileName: only png is written as
        // PNG, and everything else, including gif, is written as JPEG at quality 100.
        switch (fileName.split("\\.")[fileName.split("\\.").length - 1]){
            case "png":
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                break;
            case "jpg":
            case "jpeg":
            default:
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                break;
        }
        bos.flush();
        bos.close();

        // 最后通知图库更新
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); //扫描文件
        mediaScanIntent.setData(Uri.fromFile(file));
        // Broadcasting the file URI asks the media scanner to index the new file.
        context.sendBroadcast(mediaScanIntent);
    }
}
