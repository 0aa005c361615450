package okio;

import unnamed.Checks;

/**
 * Returns a gzipping "sink" that wraps the given Sink.
 */
public final class _GzipSinkExtensions {
    public static final GzipSink gzip(Sink sink) {
       Checks.checkNotNullParameter(sink, "<this>");
       // Every call creates a new GzipSink around the given sink.
       return new GzipSink(sink);
    }
}
