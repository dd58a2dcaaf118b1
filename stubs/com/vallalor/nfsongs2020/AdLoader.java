// Stand-in for the ad service: ads are not part of this build, so loading an ad shows nothing and
// leaves the screen's ad layout empty.
package com.vallalor.nfsongs2020;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
    }

    public static void reset() {
    }
}
