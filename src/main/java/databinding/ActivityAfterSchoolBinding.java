package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.ischool.ntpc.R;

/** View binding of layout/activity_after_school.xml (an after-school staff member's records). */
public final class ActivityAfterSchoolBinding {

    private final View root;
    public final RecyclerView recyclerView;

    private ActivityAfterSchoolBinding(View root) {
        this.root = root;
        this.recyclerView = root.findViewById(R.id.recyclerView);
    }

    public static ActivityAfterSchoolBinding inflate(LayoutInflater inflater) {
        return new ActivityAfterSchoolBinding(inflater.inflate(R.layout.activity_after_school, null, false));
    }

    public View getRoot() {
        return root;
    }
}
