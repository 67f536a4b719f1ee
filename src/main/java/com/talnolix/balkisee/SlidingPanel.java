/*
 * A LinearLayout that reads a fade length from its XML attributes, loads a fade animation with
 * that length, and sets itself to GONE once that animation ends. Its visibility survives
 * instance-state saving: onSaveInstanceState wraps the superclass state in a SavedState that also
 * carries the visibility, and onRestoreInstanceState unwraps it and reapplies the visibility.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Fade length in milliseconds, as Animation.setDuration expects; the constructor replaces it
     * with the XML value.
     */
    private int duration = 300;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean collapsed = false;
    private Animation fadeAnimation = null;
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is pooled, so it is recycled as soon as the duration has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the duration attribute is
        // absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        // Field initializers run before this constructor body, so animationListener is already set
        // here rather than null.
        fadeAnimation.setAnimationListener(animationListener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state being the SavedState built by onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    /**
     * GONE also takes the panel out of layout, so the space it used is given back once the fade
     * ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState objects from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            // Reads happen in the same order as writeToParcel: superclass data first, then the
            // visibility int.
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }
}
