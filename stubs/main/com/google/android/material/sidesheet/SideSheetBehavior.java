// Stand-in for the material side sheet behavior: drag helper i, state h, setState r.
package com.google.android.material.sidesheet;

import android.view.View;

public class SideSheetBehavior<V extends View> {
    public DragHelper i;
    public int h;

    public void r(int state) {
    }

    public static class DragHelper {
        public boolean continueSettling() {
            return false;
        }
    }
}
