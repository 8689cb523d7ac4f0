// Stand-in for the material carousel's layout manager: BackgroundTask type 0 calls l0().
package com.google.android.material.carousel;

public class CarouselLayoutManager {
    public void l0() {
    }
}
