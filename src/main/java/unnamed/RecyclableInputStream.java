/*
 * Wraps another InputStream so that read and skip failures are stored instead of thrown, and pools
 * the wrappers for reuse. A caller gets one from obtain, reads until -1, then checks getException
 * to tell the end of data from an error, and hands the wrapper back with recycle.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public class RecyclableInputStream extends InputStream {

    // Recycled instances, reused by obtain().
    public static final Queue<RecyclableInputStream> pool = Util.createQueue(0);

    public InputStream inputStream;
    public IOException exception;

    @NonNull
    public static RecyclableInputStream obtain(@NonNull InputStream inputStream) {
        RecyclableInputStream result;
        synchronized (pool) {
            result = pool.poll();
        }

        if (result == null) {
            result = new RecyclableInputStream();
        }

        result.setInputStream(inputStream);
        return result;
    }

    public void setInputStream(@NonNull InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void recycle() {
        exception = null;
        // After this the wrapper holds no stream, so any further call on it fails until obtain
        // hands it out again.
        inputStream = null;
        synchronized (pool) {
            pool.offer(this);
        }
    }

    /**
     * available, close, mark and reset still throw, unlike read and skip.
     */
    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public void mark(int readLimit) {
        inputStream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }

    @Override
    public int read() {
        try {
            return inputStream.read();
        } catch (IOException e) {
            exception = e;
            // A -1 here looks like the end of the stream; only getException shows that an error
            // occurred.
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) {
        try {
            return inputStream.read(buffer);
        } catch (IOException e) {
            exception = e;
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        try {
            return inputStream.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            exception = e;
            return -1;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public long skip(long byteCount) {
        try {
            return inputStream.skip(byteCount);
        } catch (IOException e) {
            exception = e;
            // A failed skip reports zero bytes skipped and stores the exception.
            return 0;
        }
    }

    @Nullable
    public IOException getException() {
        return exception;
    }
}
