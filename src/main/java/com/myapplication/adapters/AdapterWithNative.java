/*
 * Picks each row's kind from the class of the object at that position in mData, so what a slot
 * shows changes only when its object there is replaced. The subclass creates and binds ordinary
 * rows through createViewHolder and bind. Ad and empty slots share a bare FrameLayout holder, and
 * an empty one is zero high. Each time an ad slot is bound, the adapter asks CMSMain for the
 * native ad of the cms_native action and builds its view in code from NativeAdSettings. It then
 * registers the call to action with the ad.
 */
package com.myapplication.adapters;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cms.CMSMain;
import com.myapplication.R;

import java.util.ArrayList;

/**
 * List adapter whose data mixes the subclass's rows with native ad slots: a NativeAdItem row shows
 * the ad SDK's native ad, styled by NativeAdSettings, and an EmptyItem row takes no space.
 */
public abstract class AdapterWithNative extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * createViewHolder only ever receives TYPE_ROW, which is 0.
     */
    private static final int TYPE_ROW = 0;
    private static final int TYPE_NATIVE_AD = 1;
    private static final int TYPE_EMPTY = 2;

    protected Activity mActivity;
    /**
     * Holds the reference it was given, so changes made to that list show here, and adapter
     * positions index it directly.
     */
    protected ArrayList<Object> mData;
    private NativeAdSettings nativeAdSettings;

    public AdapterWithNative(Activity activity, ArrayList<Object> data, NativeAdSettings nativeAdSettings, boolean firstAdLoaded) {
        mActivity = activity;
        mData = data;
        this.nativeAdSettings = nativeAdSettings;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    /**
     * position counts ad and empty slots too, so it indexes mData and not only the subclass's own
     * rows.
     */
    public abstract void bind(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        if (item instanceof NativeAdItem) {
            return TYPE_NATIVE_AD;
        }
        // Any object that is not one of the two marker classes, null included, counts as an
        // ordinary row.
        return item instanceof EmptyItem ? TYPE_EMPTY : TYPE_ROW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ROW) {
            return createViewHolder(LayoutInflater.from(mActivity), parent, viewType);
        }
        // Ad and empty slots differ only in height: 0 for empty, so the slot takes no space, and
        // WRAP_CONTENT so that an ad view fits.
        FrameLayout slot = new FrameLayout(mActivity);
        slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                viewType == TYPE_EMPTY ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(slot) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // EmptyItem slots need no binding, because their zero height was set when they were
        // created.
        if (holder.getItemViewType() == TYPE_ROW) {
            bind(holder, position);
        } else if (holder.getItemViewType() == TYPE_NATIVE_AD) {
            FrameLayout slot = (FrameLayout) holder.itemView;
            // A recycled slot may still hold an earlier ad's view, so it is cleared first. If no
            // ad comes back, the slot keeps no children and wraps to zero height.
            slot.removeAllViews();
            // The ad is looked up on every bind, not stored in the item, so each rebind asks
            // CMSMain again.
            CMSMain.NativeAd ad = CMSMain.nativeAdForActionID(mActivity, mActivity.getString(R.string.cms_native));
            if (ad != null) {
                slot.addView(nativeAdView(ad));
            }
        }
    }

    private View nativeAdView(CMSMain.NativeAd ad) {
        // Sizes are in dp, scaled by density. At density 3, the 12 dp padding is 36 px and the 8
        // dp corner radius is 24 px.
        float density = mActivity.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (8 * density));
        layout.setBackgroundColor(nativeAdSettings.bgdColor);

        TextView title = new TextView(mActivity);
        title.setText(ad.title);
        title.setTextColor(nativeAdSettings.titleColor);
        // Width 0 with weight 1 gives the title all the width that the call to action leaves, so
        // the call to action keeps its natural size at the end of the row.
        layout.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView callToAction = new TextView(mActivity);
        callToAction.setText(ad.callToAction);
        callToAction.setTextColor(nativeAdSettings.ctaTextColor);
        callToAction.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        GradientDrawable ctaBackground = new GradientDrawable();
        ctaBackground.setColor(nativeAdSettings.ctaBgdColor);
        if (nativeAdSettings.radius) {
            ctaBackground.setCornerRadius(8 * density);
        }
        if (nativeAdSettings.stroke) {
            // The cast truncates: at density 0.75 the 2 dp stroke becomes 1 px.
            ctaBackground.setStroke((int) (2 * density), nativeAdSettings.ctaStrokeColor);
        }
        callToAction.setBackground(ctaBackground);
        layout.addView(callToAction);
        // Only the call to action is registered; the title and the row's background are not.
        ad.registerClickView(callToAction);
        return layout;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * A slot that shows the native ad.
     */
    public static class NativeAdItem {
    }

    /**
     * A slot whose ad was taken away; it takes no space.
     */
    public static class EmptyItem {
    }

    /**
     * How the native ad is drawn: background, title, and the call to action's text, background,
     * rounded corners and border.
     */
    public static class NativeAdSettings {
        /**
         * Colours are packed ARGB ints. Any colour left unset stays 0, which is fully transparent.
         */
        private int bgdColor;
        private int titleColor;
        private int ctaTextColor;
        private int ctaBgdColor;
        private int ctaStrokeColor;
        /**
         * Both flags default to false, which means square corners and no border.
         */
        private boolean radius;
        private boolean stroke;

        public void setBgdColor(int bgdColor) {
            this.bgdColor = bgdColor;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public void setCtaTextColor(int ctaTextColor) {
            this.ctaTextColor = ctaTextColor;
        }

        public void setCtaBgdColor(int ctaBgdColor) {
            this.ctaBgdColor = ctaBgdColor;
        }

        public void setCtaStrokeColor(int ctaStrokeColor) {
            this.ctaStrokeColor = ctaStrokeColor;
        }

        public void setRadius(boolean radius) {
            this.radius = radius;
        }

        public void setStroke(boolean stroke) {
            this.stroke = stroke;
        }
    }
}
