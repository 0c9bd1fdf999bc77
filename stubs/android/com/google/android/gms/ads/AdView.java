// Stand-in for Google Play Services' banner AdView, which no registry serves: a plain view that
// shows a placeholder banner once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setText("Quảng cáo");
    }
}
