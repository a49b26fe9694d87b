package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** View binding of layout/activity_after_school_review.xml (the after-school authorisation review list). */
public final class ActivityBinding {

    private final View root;
    public final AlleTextView pendingCountText;
    public final RecyclerView reviewList;

    private ActivityBinding(View root) {
        this.root = root;
        this.pendingCountText = root.findViewById(R.id.pendingCountText);
        this.reviewList = root.findViewById(R.id.reviewList);
    }

    public static ActivityBinding inflate(LayoutInflater inflater) {
        return new ActivityBinding(inflater.inflate(R.layout.activity_after_school_review, null, false));
    }

    public View getRoot() {
        return root;
    }
}
