package unnamed;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class co extends s0<InputStream> {
    public co(AssetManager assetManager, String assetPath) {
        super(assetManager, assetPath);
    }

    @NonNull
    @Override
    public Class<InputStream> a() {
        return InputStream.class;
    }

    @Override
    public void c(InputStream data) throws IOException {
        data.close();
    }

    @Override
    public InputStream f(AssetManager assetManager, String assetPath) throws IOException {
        return assetManager.open(assetPath);
    }
}
