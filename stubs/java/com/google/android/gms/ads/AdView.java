// Stand-in for the Google Mobile Ads SDK's AdView: no network; once loadAd is called it shows a
// plain grey placeholder of the AdSize's height with the word "Ad" in the middle.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

public class AdView extends View {

    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;

    private String adUnitId;
    private AdSize adSize;
    private boolean loaded = false;
    private final Paint textPaint;

    public AdView(Context context) {
        super(context);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFF444444);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /**
     * Unlike the SDK, which requests an ad and throws when the ad size or ad unit id was not set
     * first, this stub sends nothing and only turns on its grey placeholder.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        setBackgroundColor(PLACEHOLDER_COLOR);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = adSize != null ? Math.round(adSize.getWidth() * density) : 0;
        } else {
            // as wide as the parent allows
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (loaded && adSize != null) ? Math.round(adSize.getHeight() * density) : 0;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) {
            return;
        }
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, textPaint);
    }
}
