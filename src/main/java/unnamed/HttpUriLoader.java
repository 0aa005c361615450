package unnamed;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Accepts only http and https Uris and delegates to the UrlModel loader using the full Uri string.
 */
public class HttpUriLoader implements ModelLoader<Uri, InputStream> {

    public static final Set<String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("http", "https")));
    public final ModelLoader<UrlModel, InputStream> urlLoader;

    public HttpUriLoader(ModelLoader<UrlModel, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull Uri model, int width, int height,
                                                           @NonNull LoadOptions options) {
        return urlLoader.buildLoadData(new UrlModel(model.toString()), width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // Comparison is case-sensitive. A relative Uri has a null scheme, which the set does not
        // contain, so it is not handled.
        return SUPPORTED_SCHEMES.contains(model.getScheme());
    }

    public static class HttpUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

        @Override
        public void teardown() {
        }

        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(LoaderFactoryRegistry multiFactory) {
            // The delegate is resolved from the registry when this loader is built.
            return new HttpUriLoader(multiFactory.build(UrlModel.class, InputStream.class));
        }
    }
}
