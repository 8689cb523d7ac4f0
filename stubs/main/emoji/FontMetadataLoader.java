// Stand-in for the emoji font metadata loader: lock, callback, context, font fetch and clean-up.
package emoji;

import android.content.Context;

import androidx.core.provider.FontsContractCompat;

import core.MetadataRepository;

public class FontMetadataLoader {
    public final Object lock = new Object();
    public Callback callback;
    public Context context;

    public FontsContractCompat.FontInfo fetchFontInfo() {
        return null;
    }

    public void cleanUp() {
    }

    public static class Callback {
        public void onLoaded(MetadataRepository repository) {
        }

        public void onFailed(Throwable throwable) {
        }
    }
}
