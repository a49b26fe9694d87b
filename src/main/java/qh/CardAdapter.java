package qh;

import androidx.cardview.widget.CardView;

/**
 * A card pager's adapter as CardPageTransformer sees it: the card view of each instantiated page
 * (null for a page that is not) and the cards' resting elevation.
 */
public interface CardAdapter {

    float getElevation();

    CardView getCardView(int position);

    int getCount();
}
