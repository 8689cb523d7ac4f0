// Stand-in for the emoji font file helper: mmap(context, uri) maps a font file.
package fonts;

import android.content.Context;
import android.net.Uri;

import java.nio.ByteBuffer;

public class FontFiles {
    public static ByteBuffer mmap(Context context, Uri uri) {
        return null;
    }
}
