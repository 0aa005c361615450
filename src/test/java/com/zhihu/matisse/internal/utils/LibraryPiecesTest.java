package com.zhihu.matisse.internal.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.lanneria.zanao.presentation.widget.JustifyTextView;
import com.zhihu.matisse.internal.entity.AlbumInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /** Plays the system's MediaStore: images with id, bucket id, bucket name and path. */
    public static class Media extends ContentProvider {
        /**
         * Each row is id, bucket id, bucket name and path, in the order of the columns list in
         * query. Images 1 and 3 share bucket 10, and image 2 alone has bucket 20 with no name.
         */
        static final Object[][] IMAGES = {
                {1L, 10L, "相机", "/sdcard/DCIM/Camera/1.jpg"},
                {2L, 20L, null, "/sdcard/Pictures/Screenshots/2.png"},
                {3L, 10L, "相机", "/sdcard/DCIM/Camera/3.jpg"},
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] image : IMAGES) {
                if (args != null && !args[0].equals(String.valueOf(image[1]))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    List<String> columns = Arrays.asList(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA);
                    // A projected column the table does not hold yields null, so any projection
                    // the helper asks for builds a cursor.
                    int column = columns.indexOf(projection[i]);
                    row[i] = column < 0 ? null : image[column];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void albumsAndTheirImagesComeFromTheMediaStore() {
        // Registering under MediaStore's authority sends the helper's MediaStore queries to this
        // provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        List<AlbumInfo> albums = AlbumQueryHelper.getAlbumList(RuntimeEnvironment.getApplication());
        // Two buckets give two albums, with bucket 10 first holding images 1 and 3.
        assertEquals(2, albums.size());
        assertEquals("相机", albums.get(0).getDisplayName());
        assertEquals(2, albums.get(0).getImageUris().size());
        // The cursor gives no name for bucket 20, so this display name must come from
        // AlbumQueryHelper.
        assertEquals("屏幕截图", albums.get(1).getDisplayName());
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Filtering on bucket 10 keeps rows 1 and 3 and turns each id into a content URI under the
        // external images table.
        assertEquals(Arrays.asList(ContentUris.withAppendedId(images, 1), ContentUris.withAppendedId(images, 3)),
                AlbumQueryHelper.queryImagesByBucketId(RuntimeEnvironment.getApplication(), 10));
    }

    @Test
    public void justifiedParagraphKeepsEveryCharacter() {
        JustifyTextView view = new JustifyTextView(RuntimeEnvironment.getApplication());
        // The two leading spaces are part of the check: they must be drawn as well.
        String text = "  Justified text spreads each wrapped line to the full width of the view.";
        view.setText(text);
        // A 200-pixel exact width forces the sentence to wrap, and the unspecified height lets the
        // view take as many lines as it needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 200, view.getMeasuredHeight());
        StringBuilder drawn = new StringBuilder();
        // This Canvas only records the strings passed to this drawText overload, in call order.
        view.onDraw(new Canvas() {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                drawn.append(s);
            }
        });
        // The recorded pieces, joined in order, must give back the text exactly: no character is
        // dropped, repeated or moved.
        assertEquals(text, drawn.toString());
    }
}
