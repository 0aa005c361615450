package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IdentityTranscoder<Z> implements Transcoder<Z, Z> {
    /**
     * One shared instance serves every type, because transcode returns its input without touching
     * Z.
     */
    public static final IdentityTranscoder<?> IDENTITY_TRANSCODER = new IdentityTranscoder<>();
    @Nullable
    @Override
    public LoadedResource<Z> transcode(@NonNull LoadedResource<Z> toTranscode, @NonNull LoadOptions options) {
        return toTranscode;
    }

    @SuppressWarnings("unchecked")
    public static <Z> Transcoder<Z, Z> get() {
        return (Transcoder<Z, Z>) IDENTITY_TRANSCODER;
    }
}
