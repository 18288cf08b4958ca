/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads the styled
 * attributes once into final fields. onMeasure first shrinks the available content area to a
 * fraction of a named ancestor's size, then turns the drawable's intrinsic size into EXACTLY
 * measure specs for ImageView's own onMeasure. With no drawable, no match bits or a non-positive
 * intrinsic dimension, it measures like a plain ImageView.
 */
package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * With aspectMatch left at its default of 0, both flags are false and measuring falls through
     * to ImageView unchanged.
     */
    private final boolean matchDrawableWidth;
    private final boolean matchDrawableHeight;
    /**
     * The ancestor limit is off when targetViewId is NO_ID, the default, and also when both ratios
     * stay at their default of 1.0.
     */
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so only the XML attributes and theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit set. Bit 1 matches the drawable's width and bit 2 its height; with
        // both set, the image fits inside both.
        matchDrawableWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchDrawableHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Called after every attribute has been read, because a TypedArray must not be read once
        // it is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Padding is subtracted so that scaling applies to the content area only; it is added back
        // when the final sizes are built.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size by a fraction of the size of an ancestor view
        if (targetViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View targetView = null;
            ViewParent parent = getParent();
            // Walks up the parents until one has targetViewId, stopping at the first parent that is
            // not a view (the root's parent) or null.
            while (parent instanceof View) {
                View view = (View)parent;
                if (view.getId() == targetViewId) {
                    targetView = view;
                    break;
                }
                parent = view.getParent();
            }
            if (targetView != null) {
                ViewGroup.LayoutParams targetParams = targetView.getLayoutParams();
                if (targetParams != null) {
                    // A layout width of 0 or less covers match_parent, wrap_content and 0, and
                    // falls back to the target's measured width. That measured width may be 0
                    // before the target has been laid out, which makes the result negative. For
                    // example, a width of 1000 with widthRatio 0.5 and padding 20 gives 480, so an
                    // available width of 1060 drops to 480.
                    double targetWidth = targetParams.width <= 0 ? targetView.getMeasuredWidth() : targetParams.width;
                    targetWidth = targetWidth * widthRatio - paddingWidth;
                    double targetHeight = targetParams.height <= 0 ? targetView.getMeasuredHeight() : targetParams.height;
                    targetHeight = targetHeight * heightRatio - paddingHeight;
                    // The limit can only shrink the available size, never grow it, and a
                    // non-positive target is ignored.
                    if (targetWidth > 0.0 && availableWidth > targetWidth)
                        availableWidth = targetWidth;
                    if (targetHeight > 0.0 && availableHeight > targetHeight)
                        availableHeight = targetHeight;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchDrawableWidth && matchDrawableHeight) {
                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double matchScaleWidth = availableWidth / drawableWidth;
                    double matchScaleHeight = availableHeight / drawableHeight;
                    // Taking the smaller scale keeps the image inside both limits. For example, an
                    // available area of 300x400 with a 100x200 drawable gives scales 3 and 2, so
                    // the scale is 2 and the size is 200x400 plus padding; adding 0.5 before the
                    // cast rounds to the nearest pixel.
                    double matchScale = Math.min(Math.abs(matchScaleWidth), Math.abs(matchScaleHeight));
                    int scaledWidth = (int)(drawableWidth * matchScale + 0.5) + paddingWidth;
                    int scaledHeight = (int)(drawableHeight * matchScale + 0.5) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchDrawableWidth) {
                int drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    int drawableHeight = drawable.getIntrinsicHeight();
                    // Keeps the incoming width spec and forces the height from the drawable's
                    // ratio. For example, an available width of 300 with a 100x50 drawable gives a
                    // height of 150 plus vertical padding.
                    int scaledHeight = (int)(0.5 + availableWidth * drawableHeight / drawableWidth) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchDrawableHeight) {
                int drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    int drawableWidth = drawable.getIntrinsicWidth();
                    // The mirror of the width case: keeps the height spec and derives an exact
                    // width from the available height.
                    int scaledWidth = (int)(0.5 + availableHeight * drawableWidth / drawableHeight) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
