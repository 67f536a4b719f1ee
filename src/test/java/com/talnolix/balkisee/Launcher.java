/*
 * Starts one screen under Robolectric and lays its window out at a fixed 1080×1920 size. It prints
 * the title, each attached row of R.id.recycler and R.id.music_controls as text, draws the same
 * window into a PNG, and then finishes the life cycle.
 */
package com.talnolix.balkisee;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device's launcher would: the screen named by -Dscreen (default
 * Audio589648) goes through its life cycle under Robolectric; what it shows is printed and
 * drawn to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("screen", "Audio589648");
        // asSubclass throws ClassCastException when the named class is not an Activity, so a
        // mistyped -Dscreen fails here and not inside the launch.
        Class<? extends Activity> screen = Class.forName("com.talnolix.balkisee." + name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Host.launch(screen);
        Activity activity = controller.get();
        System.out.println("Screen: " + name);
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        View root = activity.getWindow().getDecorView();
        // The explicit measure and layout make the RecyclerView attach its rows; without a layout
        // pass, getChildCount below would be 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(recycler.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /**
     * Buttons are TextViews, so their labels print in brackets, and only visible children are
     * visited. A non-group view with an id prints its resource entry name; null or an id-less view
     * adds nothing. For example, a group holding a TextView "Play" and an ImageButton with id stop
     * prints "[Play](stop)".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    text.append(texts(group.getChildAt(i)));
                }
            }
        } else if (view != null && view.getId() != View.NO_ID) {
            text.append("(").append(view.getResources().getResourceEntryName(view.getId())).append(")");
        }
        return text.toString();
    }
}
