/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio along width, height or both,
 * and can first cap the space it may use to a fraction of a chosen ancestor's size. The
 * constructor reads the XML attributes once into final fields. onMeasure then takes the content
 * size from the measure specs, shrinks it against the ancestor if one is set, and scales the
 * drawable's intrinsic size to fit. It passes EXACTLY specs to ImageView's own measuring, or falls
 * back to the incoming specs when there is no drawable, no usable intrinsic size, or no fit mode.
 */
package com.talnolix.balkisee;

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
     * Constructor used for XML inflation; it delegates with defStyle 0, so every attribute comes
     * from the layout or the theme.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /** Constructs an AspectRatioImageView */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Every attribute is read before the recycle call below, since a recycled TypedArray must
        // not be used again.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit holds bit flags: bit 1 sets fitWidth and bit 2 sets fitHeight, so a value of 3
        // sets both. When the attribute is absent, both are off.
        fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means there is no ancestor to clamp against. The ratios default to 1, and if both
        // stay at 1, clamping is also off.
        relativeViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        
        // The available content size is the spec size less padding on each axis; the padding is
        // added back when building the specs passed to super.
        double width = widthSize - paddingX;
        double height = heightSize - paddingY;
        
        if (relativeViewId != View.NO_ID  &&
            (widthRatio != 1 || heightRatio != 1)) {
            // change sizes based upon the relative view's sizes
            View relativeView = null;
            ViewParent vp = getParent();
            // Walks up the parent chain until a View with the matching id is found; if a non-View
            // parent is reached first, relativeView ends up null and no clamping happens.
            while (((relativeView = vp instanceof View ? (View)vp : null) != null) && relativeView.getId() != relativeViewId) {
                vp = relativeView.getParent();
            }
            if (relativeView != null) {
                ViewGroup.LayoutParams relativeParams = relativeView.getLayoutParams();
                if (relativeParams != null) {
                    // An explicit positive layout width in pixels wins; MATCH_PARENT and
                    // WRAP_CONTENT are negative, so the ancestor's measured width is used instead.
                    // Example: measured width 1000, widthRatio 0.5 and paddingX 20 give a cap of
                    // 480.
                    double relativeWidth = relativeParams.width > 0 ? relativeParams.width : relativeView.getMeasuredWidth();
                    relativeWidth = relativeWidth * widthRatio - paddingX;
                    
                    double relativeHeight = relativeParams.height > 0 ? relativeParams.height * heightRatio : relativeView.getMeasuredHeight() * heightRatio;
                    relativeHeight = relativeHeight - paddingY;
                    
                    // The cap can only shrink the size, and a non-positive cap (for example, an
                    // ancestor not yet measured) is ignored.
                    if (relativeWidth > 0 &&
                            width > relativeWidth) {
                        width = relativeWidth;
                    }
                    if (relativeHeight > 0 &&
                            height > relativeHeight) {
                        height = relativeHeight;
                    }
                }
            }
        }
        
        final Drawable drawable = getDrawable();

        if (drawable == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {    	
                // With both axes fitted, the smaller scale factor is used so the drawable fits
                // inside both limits. Example: space 400x300 and drawable 200x100 give factors 2
                // and 3, so the multiplier is 2 and the content is 400x200.
                if (fitWidth && fitHeight) {
                        final double dw = drawable.getIntrinsicWidth();
                        final double dh = drawable.getIntrinsicHeight();
                        
                        // A drawable with no intrinsic size reports a non-positive value, so
                        // scaling is skipped rather than dividing by it.
                        if (dw <= 0 || dh <= 0) {
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        } else {
                                final double multiplier = Math.min(
                                                Math.abs(width / dw),
                                                Math.abs(height / dh));

                                // Adding .5 before the int cast rounds to the nearest pixel
                                // instead of truncating.
                                super.onMeasure(
                                                MeasureSpec.makeMeasureSpec((int) (multiplier * dw + .5f) + paddingX,
                                                                MeasureSpec.EXACTLY),
                                                MeasureSpec.makeMeasureSpec((int) (multiplier * dh + .5f) + paddingY,
                                                                MeasureSpec.EXACTLY));
                        }
                } else if (fitWidth) {
                        final double dw = drawable.getIntrinsicWidth();
                        final double dh = drawable.getIntrinsicHeight();
  
                        // Only dw is a divisor here, so only it is checked.
                        if (dw <= 0) {
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        } else {
                                // Height follows from the width: a width of 300 and a drawable of
                                // 200x100 give h = 150. The width spec is passed on unchanged.
                                final double h = width * dh / dw;
                                
                                super.onMeasure(
                                                widthMeasureSpec,
                                                MeasureSpec.makeMeasureSpec((int) (h + .5f) + paddingY,
                                                                MeasureSpec.EXACTLY)
                                );
                        }
                } else if (fitHeight) {
                        final double dw = drawable.getIntrinsicWidth();
                        final double dh = drawable.getIntrinsicHeight();

                        if (dh <= 0) {
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        } else {
                                // Width follows from the height: a height of 100 and a drawable of
                                // 200x100 give w = 200. The height spec is passed on unchanged.
                                final double w = height * dw / dh;

                                super.onMeasure(
                                                MeasureSpec.makeMeasureSpec((int) (w + .5f) + paddingX,
                                                                MeasureSpec.EXACTLY),
                                                heightMeasureSpec);
                        }
                } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

        }
    }
    
    /**
     * Both are set only in the constructor from the fit attribute's bits.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int relativeViewId;
    
    /**
     * Multipliers applied to the ancestor's size; the default of 1 on both turns clamping off even
     * when an ancestor id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
}
