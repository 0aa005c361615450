/*
 * Asks a list of image header parsers, in list order, for an image's orientation or image type and
 * returns the first answer that is not the no-answer value (-1 or UNKNOWN). Three sources are
 * handled: an input stream, a byte buffer and a rewindable file descriptor. Each public entry
 * point wraps its source in an OrientationReader or TypeReader that feeds one parser.
 * firstOrientation or firstType then runs that reader over the list. Stream readers reset the
 * stream and descriptor readers rewind the descriptor around each parser, so every parser starts
 * reading from the beginning of the data.
 */
package com.bumptech.glide.load;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;


public final class HeaderParserLookups {

    /**
     * Feeds one parser from a source the caller has prepared; firstOrientation treats a return of
     * -1 as no answer and moves on.
     */
    public interface OrientationReader {
        int getOrientation(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Plays the same role as OrientationReader for image types; an UNKNOWN result makes firstType
     * try the next parser.
     */
    public interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }

    public static int getOrientation(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is,
                        @NonNull ArrayPool byteArrayPool) throws IOException {
        // A null stream yields -1 without consulting any parser.
        if (is == null) return -1;
        // The readers below depend on mark and reset, so a stream lacking them is wrapped in a
        // buffered stream whose buffer comes from the pool.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Marked so that each parser can reset the stream to its start
        is.mark(5242880);
        // This effectively final copy lets the anonymous reader capture the stream after it may
        // have been wrapped.
        final InputStream markedStream = is;
        return firstOrientation(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                // reset runs in finally, so a parser that throws still leaves the stream at the
                // mark; the exception then propagates out of firstOrientation and no later parser
                // runs. reset only works while the parser has read no further past the mark than
                // the mark limit.
                try {
                    return parser.getOrientation(markedStream, byteArrayPool);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Walks the parsers by index and stops at the first result other than -1. For example, results
     * -1, 6, 3 return 6 and the third parser is never called. An empty list returns -1.
     */
    public static int firstOrientation(
            @NonNull List<ImageHeaderParser> parsers, OrientationReader callback) throws IOException {
        final int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = parsers.get(i);
            final int result = callback.getOrientation(parser);
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    @NonNull
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> parsers,
                                                @Nullable InputStream is,
                                                @NonNull ArrayPool byteArrayPool) throws IOException {
        // A null stream yields UNKNOWN without consulting any parser.
        if (is == null) return ImageHeaderParser.ImageType.UNKNOWN;
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Marked so that each parser can reset the stream to its start
        is.mark(5242880);
        final InputStream markedStream = is;
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                // Resetting in finally gives the next parser the stream from the mark, even when
                // this parser throws.
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    @NonNull
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> parsers,
                                                @Nullable ByteBuffer buffer) throws IOException {
        // A null buffer yields UNKNOWN; otherwise every parser receives the same buffer object,
        // and nothing here rewinds it between parsers.
        if (buffer == null) return ImageHeaderParser.ImageType.UNKNOWN;
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                return parser.getType(buffer);
            }
        });
    }

    @NonNull
    public static ImageHeaderParser.ImageType firstType(@NonNull List<ImageHeaderParser> parsers,
                                                @NonNull TypeReader callback) throws IOException {
        // Same loop as firstOrientation with UNKNOWN as the no-answer value; an empty list returns
        // UNKNOWN.
        final int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = parsers.get(i);
            final ImageHeaderParser.ImageType result = callback.getType(parser);
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getOrientation(@NonNull List<ImageHeaderParser> parsers,
                        @NonNull final ParcelFileDescriptorRewinder descriptor, @NonNull final ArrayPool byteArrayPool) throws IOException {
        return firstOrientation(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                // Each parser gets a new stream opened on the descriptor right after a rewind, so
                // it reads from the start no matter how much the previous parser consumed.
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(
                            new FileInputStream(descriptor.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    // A failure while closing is swallowed so it cannot replace the parser's
                    // result or its exception.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (final IOException ignored) {
                    }
                    // Rewinds again after the parser so the descriptor is left at its start for
                    // whatever reads it next.
                    descriptor.rewindAndGet();
                }
            }
        });
    }

    @NonNull
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> parsers,
                                                @NonNull final ParcelFileDescriptorRewinder descriptor, @NonNull final ArrayPool byteArrayPool) throws
            IOException {
        return firstType(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                // A new stream over the freshly rewound descriptor, as in getOrientation above, so
                // each parser starts at byte zero.
                try {
                    is = new RecyclableBufferedInputStream(
                            new FileInputStream(descriptor.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getType(is);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (final IOException ignored) {
                    }
                    // Rewinds once more so the descriptor is at its start after each parser.
                    descriptor.rewindAndGet();
                }
            }
        });
    }
}
