/*
 * An OkHttp ResponseBody over a given BufferedSource, reporting the length and media type string
 * supplied at construction.
 */
package unnamed;

import okhttp3.MediaType;
import okio.BufferedSource;

public final class ResponseBody extends okhttp3.ResponseBody {
    public final BufferedSource bodySource;
    /**
     * Returned exactly as given; OkHttp reads -1 as an unknown length.
     */
    public final long length;
    public final String mediaType;

    public ResponseBody(String mediaType, long length, BufferedSource source) {
        Checks.checkNotNullParameter(source, "source");
        this.mediaType = mediaType;
        this.length = length;
        this.bodySource = source;
    }

    @Override
    public long contentLength() {
        return this.length;
    }

    @Override
    public MediaType contentType() {
        // Parsed on every call; a null string gives null, and MediaType.parse also returns null
        // for a malformed one.
        String str = this.mediaType;
        if (str == null) {
            return null;
        }
        return MediaType.parse(str);
    }

    @Override
    public BufferedSource source() {
        return this.bodySource;
    }
}
