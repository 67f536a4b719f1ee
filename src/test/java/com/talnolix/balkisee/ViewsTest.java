/*
 * Robolectric tests of three custom views: AspectRatioImageView measuring against a 200 by 100
 * drawable, SlidingPanel's fade and saved state, and TintableImageView's tint filter. The helpers
 * build a view from attributes made with Robolectric's attribute builder and give it the drawable.
 * They then measure it with exact or at-most specs, so each test states its expected sizes as
 * plain numbers. The SlidingPanel tests read its private fadeAnimation by reflection and drive it
 * by time. They also round-trip its saved state through a Parcel, as a real restore would.
 */
package com.talnolix.balkisee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A started activity supplies a themed context and a window for setContentView.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view that shows a 200 x 100 drawable. */
    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // setSize gives the drawable a 2:1 intrinsic size, and every expected measurement scales
        // from it.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = view(attrs);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    /** A view that fits both ways, at most half as wide as its ancestor with the given id. */
    private AspectRatioImageView halfOf(String relativeTo) {
        return view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.relativeTo, relativeTo)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // With fit=width and an exact width of 300, the height follows the 2:1 ratio: 300 / 2 =
        // 150.
        AspectRatioImageView width = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").build(), exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // With fit=height and an exact height of 100, the width is 100 * 2 = 200.
        AspectRatioImageView height = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "height").build(), atMost(1000), exactly(100));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        // With both fits in a 300 by 300 box, the width binds first, giving 300 by 150 inside the
        // box.
        AspectRatioImageView both = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height").build(), exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewClampsToItsRelativeAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor gets the id that relativeTo names, with 400 by 400 layout params.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = halfOf("@android:id/content");
        parent.addView(view);

        // Half of the ancestor's 400 caps the width at 200 instead of the offered 300, and the
        // height follows at 100.
        view.measure(exactly(300), exactly(300));

        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIgnoresARelativeIdOutsideItsAncestors() {
        AspectRatioImageView view = halfOf("@android:id/button1");
        // In a window the chain of parents ends at one that is not a View.
        activity.setContentView(view);

        // No ancestor has button1, so widthRatio has no effect and the view fills the full 300
        // width at 150 high.
        view.measure(exactly(300), exactly(300));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelFadesForItsDurationThenHides() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        // fadeAnimation is private, so reflection reads the instance the constructor made.
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        Transformation transformation = new Transformation();

        // The first call at time 0 starts the animation, so later times are offsets from it and
        // 499 ms is still inside the 500 ms duration.
        fade.getTransformation(0, transformation);
        fade.getTransformation(499, transformation);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // At 500 ms the animation ends and the panel is gone.
        fade.getTransformation(500, transformation);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slidingPanelKeepsItsVisibilityThroughASavedState() {
        SlidingPanel panel = new SlidingPanel(activity, null);
        // saveHierarchyState keys state by id, so both panels need the same id.
        panel.setId(R.id.toolbar);
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> states = new SparseArray<Parcelable>();
        panel.saveHierarchyState(states);
        Parcel parcel = Parcel.obtain();
        // The state is written to a Parcel and read back through CREATOR, so only what SavedState
        // writes survives.
        states.get(R.id.toolbar).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        states.put(R.id.toolbar, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));

        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.setId(R.id.toolbar);
        // restored is never set to GONE itself, so the assertion checks the restored state.
        restored.restoreHierarchyState(states);

        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void tintableImageViewAppliesItsTint() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ffff0000").build());

        // A plain color tint becomes a SRC_IN filter of that color; the comparison relies on
        // PorterDuffColorFilter equality.
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void tintableImageViewFollowsAStatefulTint() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
        // While the view is enabled, the filter uses the color list's default color.
        int enabled = activity.getResources().getColorStateList(R.color.abc_primary_text_material_light, activity.getTheme())
                .getDefaultColor();
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Disabling the view changes its drawable state, and the filter follows it to a different
        // color.
        view.setEnabled(false);

        assertNotEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }
}
