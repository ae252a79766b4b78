/*
 * Checks how ColumnGridLayoutManager picks its span count from the screen's size and the view's
 * width, and that CustomCheckboxPreference lets its title wrap. showGrid builds a bare activity
 * holding one RecyclerView and attaches the manager either before or after the first layout. It
 * then idles the main looper so that layout has run before the span count is read.
 */
package com.Lanvivio.Musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ColumnGridLayoutManager and CustomCheckboxPreference as a screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class UiComponentsTest {
    /** Shows a RecyclerView of the given width in pixels; the manager is set before or after its layout. */
    private static ColumnGridLayoutManager showGrid(int width, boolean managerBeforeLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (managerBeforeLayout)
            recyclerView.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // Only the width varies between tests, while the height stays at 300 pixels; at mdpi one
        // pixel equals one dp, so widths compare directly with the qualifiers' screen sizes.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 300));
        activity.setContentView(frame);
        // Runs the pending layout pass, so in the late case the manager is attached to a view that
        // already has its width.
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerBeforeLayout)
            recyclerView.setLayoutManager(manager);
        // Idles again so that a layout with the manager attached has run before getSpanCount is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void phoneKeepsTheSpanCount() {
        // On the phone configuration the count given to the constructor stays, even at a width of
        // 2000.
        assertEquals(3, showGrid(2000, false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void tabletKeepsTheNearestColumnWidthAndStopsWhenTheDifferenceGrows() {
        // Screen 1200, so optimal 400: 3 columns of 333 (67) beat 4 of 250 (150), where it stops.
        assertEquals(3, showGrid(1000, false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void tabletViewNotYetLaidOutGetsItsSpanCountAfterLayout() {
        // Width 2000: 3 (266), 4 (100), 5 (0), 6 (67): five columns of 400.
        assertEquals(5, showGrid(2000, true).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        LinearLayout layout = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts as single-line, so the assertion can pass only if binding raised its
        // maximum line count.
        title.setSingleLine(true);
        layout.addView(title);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertTrue(title.getMaxLines() > 1);

        // A layout without a title view binds without error.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(activity)));
    }
}
