// Stand-in for a font loading callback: told when a typeface is loaded.
package common;

import android.graphics.Typeface;

public class FontLoadCallback {
    public void onTypefaceLoaded(Typeface typeface) {
    }
}
