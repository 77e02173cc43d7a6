package com.mivorio.dev746621.app1058929;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension to ImageView that preserves the aspect ratio of the Drawable
 * and allows the ImageView's required dimensions to be determined by the
 * option, chosen by the designer, to have the image fill the width, the
 * height, or both width and height.
 *
 */
public class AspectRatioImageView
        extends ImageView {
    /**
     * Set from bit 0x01 of aspectRatioFill. If both flags are set, the image is fitted inside the
     * available box.
     */
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    /**
     * -1 means no ancestor is named, and the ancestor lookup in onMeasure is skipped.
     */
    private final int ratioParentId;
    /**
     * Fractions of the named ancestor's size. If both stay at 1.0, the ancestor is ignored even
     * when its id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructor required as per ImageView.
     *
     * @param context The Context in which this exists.
     * @param attrs   Attributes with which to initialize the view.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor required as per ImageView.
     *
     * @param context      The Context in which this exists.
     * @param attrs        Attributes with which to initialize the view.
     * @param defStyleAttr The default style attributes of the ImageView.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs,
                                                      R.styleable.AspectRatioImageView,
                                                      defStyleAttr,
                                                      0);

        // ratioSource is a flag set: bit 0x01 fills the width, bit 0x02
        // fills the height. By default neither is set.
        int ratioSource = a.getInt(R.styleable.AspectRatioImageView_aspectRatioFill, 0);
        // Both bits may be set at once (value 3). Neither set (0) leaves measuring entirely to
        // ImageView.
        ratioFromWidth = (ratioSource & 0x01) == 0x01;
        ratioFromHeight = (ratioSource & 0x02) == 0x02;

        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1f);

        // Must follow every read from the TypedArray, because it cannot be used after recycling.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Determine the width and height available to this view.
        double availWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        // The available size excludes padding. It can be 0 for an UNSPECIFIED spec, and negative
        // when padding exceeds the spec size.
        double availHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // If the width and height are to be determined by an ancestor...
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Travel up the view hierarchy until the ancestor with the
            // correct id is found, applying the ratio to the width and
            // height, then compare with the available space found above.
            ViewParent parent = this.getParent();
            // Ends at the first parent that is not a View, such as the view root, or at null. If
            // no ancestor has the id, the available size stays unchanged.
            while (parent instanceof View) {
                View ancestor = (View) parent;
                if (ancestor.getId() == ratioParentId) {
                    double width;
                    double height;

                    // Use the ancestor's layout size where one is set,
                    // otherwise its measured size.
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null) {
                        // Only a fixed pixel size is positive. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so these fall back to the measured size, which may be 0 before
                        // the ancestor's first measure pass.
                        double ancestorWidth = (layoutParams.width > 0)
                                               ? layoutParams.width
                                               : ancestor.getMeasuredWidth();
                        // Example: ancestor width 1000 px, widthRatio 0.5, horizontal padding 20
                        // gives 1000 * 0.5 - 20 = 480.
                        width = (ancestorWidth * widthRatio) - hPadding;
                        double ancestorHeight = (layoutParams.height > 0)
                                                ? layoutParams.height
                                                : ancestor.getMeasuredHeight();
                        height = (ancestorHeight * heightRatio) - vPadding;

                        // If the available width and height are larger than
                        // the sizes derived from the ancestor, the derived
                        // sizes take priority.
                        if (width > 0 && availWidth > width) {
                            availWidth = width;
                        }
                        if (height > 0 && availHeight > height) {
                            availHeight = height;
                        }
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
                parent = ancestor.getParent();
            }
        }

        // If a drawable is to be loaded, the image's aspect ratio should be
        // preserved.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // When filling both width and height, the image is scaled to fit
            // inside the available space while keeping its aspect ratio.
            if (ratioFromWidth && ratioFromHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so the aspect ratio cannot be
                // applied and ImageView measures normally.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthScale = Math.abs(availWidth / intrinsicWidth);
                    double heightScale = Math.abs(availHeight / intrinsicHeight);

                    // Take whichever scale is the smaller.
                    double scale = Math.min(widthScale, heightScale);

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int scaledWidth = (int)(intrinsicWidth * scale  + 0.5);
                    int scaledHeight = (int)(intrinsicHeight * scale  + 0.5);

                    // Padding is added back because the spec covers the whole view. EXACTLY makes
                    // ImageView take this size as given.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + hPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(scaledHeight + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioFromWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Example: available width 300, image 200x100 gives height 300 * 100 / 200 =
                    // 150.
                    int scaledHeight =
                            (int)(0.5 + availWidth * drawable.getIntrinsicHeight() / intrinsicWidth);

                    // Only the height is forced; the parent's width spec passes through unchanged.
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(scaledHeight + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioFromHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Example: available height 150, image 200x100 gives width 150 * 200 / 100 =
                    // 300.
                    int scaledWidth =
                            (int) (0.5 + availHeight * drawable.getIntrinsicWidth() / intrinsicHeight);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + hPadding, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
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
