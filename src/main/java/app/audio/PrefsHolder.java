package app.audio;

import android.content.Context;
import android.content.SharedPreferences;

// The app's private preferences file that SecureStore keeps its encrypted values in.
public final class PrefsHolder {
    public final SharedPreferences preferences;

    public PrefsHolder(Context ctx) {
        this.preferences = ctx.getSharedPreferences("dissent-secure", Context.MODE_PRIVATE);
    }
}
