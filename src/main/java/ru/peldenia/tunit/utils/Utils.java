/*
 * Holds static view helpers; flipIn staggers a Y-axis rotation so that each view starts turning
 * 100 ms after the one before it.
 */
package ru.peldenia.tunit.utils;

import android.view.View;

import java.util.ArrayList;

public class Utils {

    /**
     * Flips the views in one after another.
     */
    public static void flipIn(ArrayList<View> views) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Starting at -90 degrees keeps the view edge-on until its delayed animation begins;
            // for example, the third view (i=2) waits 200 ms and then turns for 300 ms.
            view.setRotationY(-90);
            view.animate().rotationY(0).setStartDelay(i * 100L).setDuration(300);
        }
    }
}
