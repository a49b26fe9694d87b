package databinding;

import android.view.LayoutInflater;
import android.view.View;

import tw.com.ischool.ntpc.R;

/** View binding of layout/homepage.xml (the platform homepage). */
public final class HomepageBinding {

    private final View root;

    private HomepageBinding(View root) {
        this.root = root;
    }

    public static HomepageBinding inflate(LayoutInflater inflater) {
        return new HomepageBinding(inflater.inflate(R.layout.homepage, null, false));
    }

    public View getRoot() {
        return root;
    }
}
