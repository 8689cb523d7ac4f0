// Stand-in for the material TextInputLayout: the view l_3 that BackgroundTask type 8 relayouts.
package com.google.android.material.textfield;

import android.view.View;

public class TextInputLayout {
    public View l_3;
}
