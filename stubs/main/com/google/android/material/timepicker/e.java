// Stand-in for a material time picker internal: BackgroundTask type 9 calls e() on it.
package com.google.android.material.timepicker;

public class e {
    public void e() {
    }
}
