package com.syvivel.djdemikoe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to the aspect ratio of its drawable.
 * <p>The space available to the image can be limited to a ratio of the width and height
 * of a designated ancestor View.</p>
 */
public class AspectRatioImageView extends ImageView {
    /**
     * When true, the view height is computed from the available width
     * and the aspect ratio of the image.
     */
    private final boolean heightFromWidth;

    /**
     * When true, the view width is computed from the available height
     * and the aspect ratio of the image.
     */
    private final boolean widthFromHeight;

    /**
     * Id of the ancestor whose size caps the space for the image. View.NO_ID (-1) turns the cap
     * off.
     */
    private final int parentId;

    /**
     * Fraction of the ancestor's width the image may use. If both ratios are 1.0, the ancestor cap
     * is skipped entirely.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * Constructs and loads an AspectRatioImageView.
     * <p>Delegates to
     * {@link #AspectRatioImageView(Context, AttributeSet, int)}</p>
     *
     * @param context context
     * @param attrs   attributes
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs and loads an AspectRatioImageView.
     * <p>Delegates to {@link ImageView#ImageView(Context, AttributeSet, int)}</p>
     *
     * @param context  context
     * @param attrs    attributes
     * @param defStyle default application style
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute is a bit set: 0x0001 sets heightFromWidth and 0x0002 sets
        // widthFromHeight. When both bits are set, the image is fitted inside both dimensions.
        this.heightFromWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                & 0x0001) == 0x0001;
        this.widthFromHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                & 0x0002) == 0x0002;

        this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The values are already copied into final fields, so the array can be returned to the
        // pool here.
        attributes.recycle();
    }

    /**
     * Measures the ImageView to fit the aspect ratio of its drawable.
     *
     * @param widthMeasureSpec  width measurement
     * @param heightMeasureSpec height measurement
     * @see #heightFromWidth
     * @see #widthFromHeight
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        final int padding_h;
        final int padding_v;

        padding_h = getPaddingLeft() + getPaddingRight();
        padding_v = getPaddingTop() + getPaddingBottom();

        // Sizes exclude padding here. Padding is added back when the new specs are built.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_h;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_v;

        // Walks up the parent chain to the first ancestor with the matching id. The walk stops at
        // the first parent that is not a View, and the cap is then skipped.
        if (this.parentId != View.NO_ID && !(this.widthRatio == 1.0 && this.heightRatio == 1.0)) {
            ViewParent parent = getParent();
            while (true) {
                if (!(parent instanceof View)) {
                    break;
                }
                View parentView = (View) parent;
                if (parentView.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // The ratio is applied before the padding is taken off. Example: a fixed
                        // layout width of 400, widthRatio 0.5 and padding 20 give 180. The cap
                        // only ever shrinks the available size, and a result of zero or less is
                        // ignored.
                        double actualWidth = (layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth()) * this.widthRatio - padding_h;
                        // MATCH_PARENT, WRAP_CONTENT and 0 are not positive, so the ancestor's
                        // last measured height is used instead.
                        double actualHeight = layoutParams.height > 0 ? (layoutParams.height * this.heightRatio - padding_v) : (parentView.getMeasuredHeight() * this.heightRatio - padding_v);
                        if (actualWidth > 0 && (availableWidth > actualWidth)) {
                            availableWidth = actualWidth;
                        }
                        if (actualHeight > 0 && (availableHeight > actualHeight)) {
                            availableHeight = actualHeight;
                        }

                    }
                    break;
                }
                parent = parentView.getParent();
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (this.heightFromWidth && this.widthFromHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // Scales by the smaller fit so the image fits both ways. Example: 300x300
                    // available and a 600x400 image give min(0.5, 0.75) = 0.5, so the result is
                    // 300x200 plus padding.
                    double ratio = Math.min(Math.abs(availableWidth / iw),
                            Math.abs(availableHeight / ih));

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (iw * ratio + 0.5) + padding_h,
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (ih * ratio + 0.5) + padding_v,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.heightFromWidth) {
                double iw = d.getIntrinsicWidth();
                // Drawables without an intrinsic size report -1, so they fall back to normal
                // measuring.
                if (iw > 0) {
                    /* resize height to match width */
                    int newHeightSpec = MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + availableWidth * d.getIntrinsicHeight() / iw) + padding_v,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, newHeightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.widthFromHeight) {
                double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    /* resize width to match height */
                    int newWidthSpec = MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + availableHeight * d.getIntrinsicWidth() / ih) + padding_h,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(newWidthSpec, heightMeasureSpec);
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
