/*
 * Builds each ad row in code, with no layout file. A full-width frame wraps a banner that is
 * centred horizontally and starts loading its ad as soon as the holder is built. If creating or
 * loading the banner throws, the error is logged and an empty View fills the same slot, so the
 * list still gets a row.
 */
package bravira.myapplication.home;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import bravira.myapplication.R;

/**
 * Ad row of the home list: a banner AdView. Where the ads SDK cannot run, the row holds a plain
 * empty view instead.
 */
public class HolderHomeAdview extends RecyclerView.ViewHolder {

    public static HolderHomeAdview build(ViewGroup parent) {
        Context context = parent.getContext();
        FrameLayout frame = new FrameLayout(context);
        // RecyclerView.LayoutParams are used because the frame is the item view placed directly in
        // the RecyclerView.
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View ad;
        try {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(context.getString(R.string.feeds_home_ad_unit_id));
            adView.loadAd(new AdRequest.Builder().build());
            ad = adView;
        } catch (RuntimeException | LinkageError e) {
            Log.w("HolderHomeAdview", "no ad view", e);
            ad = new View(context);
        }
        frame.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        return new HolderHomeAdview(frame);
    }

    /**
     * The constructor is private, so rows are made only through build().
     */
    private HolderHomeAdview(View itemView) {
        super(itemView);
    }
}
