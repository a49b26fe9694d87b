package widget;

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

@RunWith(RobolectricTestRunner.class)
public class ShapeBuilderTest {

    @Test
    public void aChatBubbleGetsItsFillCornersStrokeAndPadding() {
        Context context = RuntimeEnvironment.getApplication();
        View bubble = new View(context);
        ShapeBuilder.with(context).cornerRadius(10).corners(10, 10, 0, 10).stroke(1, "#007BA0")
                .fillColor("#FFFFFF").paddingEach(4, 4, 12, 12).applyTo(bubble);

        GradientDrawable background = (GradientDrawable) bubble.getBackground();
        assertEquals(Color.WHITE, background.getColor().getDefaultColor());
        assertArrayEquals(new float[]{10, 10, 10, 10, 0, 0, 10, 10}, background.getCornerRadii(), 0f);
        assertEquals(Color.parseColor("#007BA0"), shadowOf(background).getStrokeColor());
        assertEquals(4, bubble.getPaddingTop());
        assertEquals(12, bubble.getPaddingLeft());
    }
}
