/*
 * An ImageView that tints its image with a ColorStateList, taken from the tint XML attribute or
 * from setTint, and applied as a color filter in the given PorterDuff mode (SRC_IN by default).
 * The color is picked for the view's current drawable state, and picked again when that state
 * changes if the list is stateful.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint() {
        if (tint != null) {
            // 0 (transparent) is used when no state in the list matches.
            int color = tint.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource id is resolved through AppCompatResources so that color-state-list
                // resources load on older APIs. Otherwise the inline value is read, which is null
                // when the attribute is absent, and then no filter is set.
                int tintID = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintID != 0) {
                    tint = AppCompatResources.getColorStateList(context, tintID);
                } else {
                    tint = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                typedArray.recycle();
                applyTint();
            } catch (Resources.NotFoundException ex) {
                /* ignore */
            }
        }
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tint = tint;
        this.tintMode = mode;
        // A null tint removes the filter; a non-null one is applied for the current state and the
        // view is redrawn.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Stateless lists give the same color for every state, so there is nothing to re-apply.
        if (tint != null && tint.isStateful())
            applyTint();
    }
}
