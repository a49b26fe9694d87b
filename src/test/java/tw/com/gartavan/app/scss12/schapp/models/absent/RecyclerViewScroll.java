package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

/** Scrolls a list until a row with the text is laid out. */
final class RecyclerViewScroll {

    private RecyclerViewScroll() {
    }

    static void toText(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(list.getMeasuredWidthAndState(), list.getMeasuredHeightAndState());
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            shadowOf(Looper.getMainLooper()).idle();
            if (AbsentScreens.withText(list, text) != null) return;
        }
    }
}
