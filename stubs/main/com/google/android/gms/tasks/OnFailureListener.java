// Stand-in for Google Play services' task failure callback (used with the Firebase stand-in).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
