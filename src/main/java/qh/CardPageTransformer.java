package qh;

import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks the cards beside the centred one of a card pager (while scaling is on) and lifts the
 * centred card: up to four times the adapter's resting elevation, the most its cards reserve.
 */
public class CardPageTransformer implements ViewPager.PageTransformer {

    private static final float SIDE_SCALE = 0.9f;

    private final ViewPager viewPager;
    private final CardAdapter adapter;
    private boolean scalingEnabled;

    public CardPageTransformer(ViewPager viewPager, CardAdapter adapter) {
        this.viewPager = viewPager;
        this.adapter = adapter;
    }

    public void setScalingEnabled(boolean enabled) {
        scalingEnabled = enabled;
    }

    @Override
    public void transformPage(View page, float position) {
        // With side padding the centred page does not start at 0 but at paddingLeft / page width.
        int clientWidth = viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight();
        float centre = clientWidth > 0 ? (float) viewPager.getPaddingLeft() / clientWidth : 0f;
        float offset = Math.min(1f, Math.abs(position - centre));
        float scale = scalingEnabled ? 1f - (1f - SIDE_SCALE) * offset : 1f;
        page.setScaleX(scale);
        page.setScaleY(scale);
        if (page instanceof CardView) {
            float elevation = adapter.getElevation();
            ((CardView) page).setCardElevation(elevation + elevation * 3f * (1f - offset));
        }
    }
}
