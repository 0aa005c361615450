/*
 * A Glide ResourceTranscoder that hands back its input resource unchanged, shared as one stateless
 * instance.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class IdentityTranscoder<Z> implements ResourceTranscoder<Z, Z> {
    public static final IdentityTranscoder<?> IDENTITY_TRANSCODER = new IdentityTranscoder<>();
    @Nullable
    @Override
    public Resource<Z> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options) {
        return toTranscode;
    }

    /**
     * The single instance is cast to any Z, which holds because transcode never touches the
     * resource's type and generics are erased at runtime.
     */
    @SuppressWarnings("unchecked")
    public static <Z> ResourceTranscoder<Z, Z> get() {
        return (ResourceTranscoder<Z, Z>) IDENTITY_TRANSCODER;
    }
}
