// Stand-in for the ImagePreview viewer (not served here): it opens the app's own full-screen
// viewer, ImageViewerActivity, on the images from the index and hands it the long-press listener.
package cc.shinichi.library;

import android.app.Activity;
import android.content.Intent;

import cc.shinichi.library.bean.ImageInfo;
import cc.shinichi.library.view.listener.OnBigImageLongClickListener;

import com.lanneria.zanao.presentation.ImageViewerActivity;

import java.util.List;

public class ImagePreview {
    private static final ImagePreview INSTANCE = new ImagePreview();
    private Activity context;
    private int index;
    private List<ImageInfo> images;
    private OnBigImageLongClickListener longClickListener;

    public static ImagePreview getInstance() {
        return INSTANCE;
    }

    public ImagePreview setContext(Activity context) {
        this.context = context;
        return this;
    }

    public ImagePreview setIndex(int index) {
        this.index = index;
        return this;
    }

    public ImagePreview setImageInfoList(List<ImageInfo> images) {
        this.images = images;
        return this;
    }

    public ImagePreview setEnableDragClose(boolean enable) {
        return this;
    }

    public ImagePreview setEnableUpDragClose(boolean enable) {
        return this;
    }

    public ImagePreview setShowDownButton(boolean show) {
        return this;
    }

    public ImagePreview setBigImageLongClickListener(OnBigImageLongClickListener listener) {
        this.longClickListener = listener;
        return this;
    }

    public OnBigImageLongClickListener getBigImageLongClickListener() {
        return longClickListener;
    }

    /**
     * Unlike the library, which opens its own viewer, this starts ImageViewerActivity with the
     * origin URLs under "urlList" and the index under "index"; drag-close and download options are
     * dropped.
     */
    public void start() {
        String[] urls = new String[images.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = images.get(i).getOriginUrl();
        }
        context.startActivity(new Intent(context, ImageViewerActivity.class).putExtra("urlList", urls).putExtra("index", index));
    }
}
