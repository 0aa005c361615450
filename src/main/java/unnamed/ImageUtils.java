/*
 * Image helpers for photos and QR codes. decodeQrCode copies a bitmap's pixels into a ZXing
 * luminance source and reads one QR code from it. readPictureDegree turns a photo's EXIF
 * orientation into degrees that can be passed straight to rotateBitmap, which returns a turned
 * copy. saveBitmap writes a bitmap as JPEG. Each method takes its input as a parameter and shares
 * no state with the others.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /** The text of the QR code in the bitmap, or "" when there is none. */
    public static String decodeQrCode(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        // ZXing reads ARGB ints, so every pixel is copied into one array of width×height, e.g. a
        // 1080×1920 bitmap needs 2,073,600 ints.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (ReaderException e) {
            // ReaderException covers the not-found, checksum and format failures, and each of them
            // gives "".
            return "";
        }
    }

    /** How far the photo at path is turned, from its EXIF orientation. */
    public static int readPictureDegree(String path) {
        try {
            // A missing orientation tag reads as NORMAL. Flipped and transposed orientations fall
            // to the default case and give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file also counts as not turned.
            return 0;
        }
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        // 0 degrees or a null bitmap returns the same object, so the caller cannot assume a copy.
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter true smooths the turned pixels. The result is a new bitmap sized to the rotated
        // bounds, and the input is left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as a JPEG of the given quality. */
    public static void saveBitmap(Bitmap bitmap, File file, int quality) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // quality goes straight to compress, which takes values from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            // A failed open or write is logged and not thrown, so callers cannot tell it from
            // success.
            HyLog.error("compress failed: " + file, e);
        }
    }
}
