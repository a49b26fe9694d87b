package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.ischool.ntpc.R;

/** View binding of layout/smartgate_setting.xml (the smart gate's settings). */
public final class SmartgateSettingBinding {

    private final View root;
    public final RecyclerView recyclerView;

    private SmartgateSettingBinding(View root) {
        this.root = root;
        this.recyclerView = root.findViewById(R.id.recyclerView);
    }

    public static SmartgateSettingBinding inflate(LayoutInflater inflater) {
        return new SmartgateSettingBinding(inflater.inflate(R.layout.smartgate_setting, null, false));
    }

    public View getRoot() {
        return root;
    }
}
