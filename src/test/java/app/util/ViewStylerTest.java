package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tw.com.ischool.ntpc.R;

/** xhdpi: 1 dp is 2 px, so sizes show whether they were taken as dp. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ViewStylerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pressedColoursAndStrokesFollowThePressedState() {
        View button = new View(context);
        ViewStyler.with(context).pressedColors("#05b2ab", "#05928b").radius(20)
                .stroke(1, "#e0e0e0").pressedStroke(2, "#9da0a0").applyTo(button);

        GradientDrawable normal = (GradientDrawable) button.getBackground().getCurrent();
        assertEquals(Color.parseColor("#05b2ab"), normal.getColor().getDefaultColor());
        assertEquals(40f, normal.getCornerRadius(), 0f);
        assertEquals(2, shadowOf(normal).getStrokeWidth());
        assertEquals(Color.parseColor("#e0e0e0"), shadowOf(normal).getStrokeColor());

        button.setPressed(true);
        GradientDrawable pressed = (GradientDrawable) button.getBackground().getCurrent();
        assertEquals(Color.parseColor("#05928b"), pressed.getColor().getDefaultColor());
        assertEquals(4, shadowOf(pressed).getStrokeWidth());
    }

    @Test
    public void gradientReplacesTheFill() {
        View view = new View(context);
        ViewStyler.of(context).solidColor("#ffffff")
                .gradient(new String[]{"#ff7600", "#ffae14"}, GradientDrawable.Orientation.LEFT_RIGHT).applyTo(view);

        GradientDrawable background = (GradientDrawable) view.getBackground();
        assertArrayEquals(new int[]{Color.parseColor("#ff7600"), Color.parseColor("#ffae14")}, background.getColors());
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, background.getOrientation());
    }

    @Test
    public void paddingGoesTopBottomLeftRightAndCornersClockwiseFromTopLeft() {
        View view = new View(context);
        ViewStyler.from(context).padding(1, 2, 3, 4).cornerRadii(10, 20, 30, 40).applyTo(view);

        assertEquals(2, view.getPaddingTop());
        assertEquals(4, view.getPaddingBottom());
        assertEquals(6, view.getPaddingLeft());
        assertEquals(8, view.getPaddingRight());
        assertArrayEquals(new float[]{20, 20, 40, 40, 60, 60, 80, 80},
                ((GradientDrawable) view.getBackground()).getCornerRadii(), 0f);
    }

    @Test
    public void dimensionsComeInPxOrInTheBuildersDp() {
        ViewStyler styler = ViewStyler.getInstance(context);
        float px = context.getResources().getDimension(R.dimen.margin);

        assertEquals(px, styler.getDimension(R.dimen.margin), 0f);
        assertEquals(px / 2, styler.getDimen(R.dimen.margin), 0f);
    }
}
