/*
 * A PushTransport that reads from and writes to plain Java streams, turning stream failures into
 * kj throws with different int codes. The constructor sets only the output stream, so the public
 * inputStream field must be assigned before read can succeed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamTransport extends PushTransport {
    public InputStream inputStream;
    public OutputStream outputStream;


    public StreamTransport(OutputStream output) {
        this.inputStream = null;
        this.outputStream = output;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws com.xiaomi.push.kj {
        InputStream inputStream = this.inputStream;
        // A null input gives code 1 with a message, an IOException gives code 0 wrapping it, and
        // end of stream (-1) gives code 4; any other count, including 0 when len is 0, is
        // returned.
        if (inputStream == null) {
            throw new com.xiaomi.push.kj(1, "Cannot read from null inputStream");
        }
        int n;
        try {
            n = inputStream.read(buf, off, len);
        } catch (IOException e) {
            throw new com.xiaomi.push.kj(0, e);
        }
        if (n < 0) {
            throw new com.xiaomi.push.kj(4);
        }
        return n;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws com.xiaomi.push.kj {
        OutputStream outputStream = this.outputStream;
        // Mirrors read: a null output gives code 1 and an IOException gives code 0 wrapping it.
        if (outputStream == null) {
            throw new com.xiaomi.push.kj(1, "Cannot write to null outputStream");
        }
        try {
            outputStream.write(buf, off, len);
        } catch (IOException e) {
            throw new com.xiaomi.push.kj(0, e);
        }
    }
}
