package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

public interface cm<T, Z> {
    boolean a(@NonNull T source, @NonNull rj options) throws IOException;

    @Nullable
    yl<Z> b(@NonNull T source, int outWidth, int outHeight, @NonNull rj options)
            throws IOException;
}
