package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads banner (no ad service here): a plain placeholder of the
 * banner's size that says where the ad goes.
 */
public class AdView extends TextView {

    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        float densidad = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.getWidth() * densidad));
        setMinimumHeight(Math.round(adSize.getHeight() * densidad));
    }

    public void loadAd(AdRequest adRequest) {
        setText("Anuncio");
    }

    /**
     * The placeholder holds no web view or ad to release.
     */
    public void destroy() {
    }
}
