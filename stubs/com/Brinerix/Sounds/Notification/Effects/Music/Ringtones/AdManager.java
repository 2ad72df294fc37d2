// Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad area
// empty.
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
