/*
 * Stand-in for the ad service's layout (AdWhirl). The ad service is not rebuilt here: this view shows no ad.
 * Only the members the launcher calls.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {
    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    public AdWhirlLayout(Activity context, String key) {
        super(context);
    }

    public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
    }

    public void setMaxWidth(int width) {
    }

    public void setMaxHeight(int height) {
    }
}
