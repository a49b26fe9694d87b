/*
 * Builds the side menu. onCreateView inflates the layout, binds the item container and fills it
 * from MenuConfig.functions with one row per entry, showing its icon and name. Tapping a row
 * passes that entry's pty_no to the host's onFunctionSelected. Whether entry 05 appears depends on
 * the user type from MenuConfig and on the static CommMainActivity.schoolFunctionEnabled, both
 * read again on each populateMenu call.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book.side_bar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.json.JSONObject;

import common.MenuConfig;

import sidebar.SideBarListener;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommMainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * The hosting context must implement SideBarListener. The constructor, or onAttach when the
 * fragment is recreated, casts it, so any other context fails with ClassCastException.
 */
public class SideBarFragment
        extends Fragment {
    private Context           context;
    private LayoutInflater    inflater;
    private SideBarListener   listener;
    private LinearLayout            funContainer;

    public SideBarFragment(Context context) {
        this.context       = context;
        this.inflater      = LayoutInflater.from(context);
        this.listener      = (SideBarListener) context;
    }

    /**
     * Used when the framework recreates the fragment. onAttach then fills in the context, inflater
     * and listener.
     */
    public SideBarFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Skipped when the constructor has already set the listener, so those values are kept.
        if (this.listener == null) {
            this.context       = context;
            this.inflater      = LayoutInflater.from(context);
            this.listener      = (SideBarListener) context;
        }
    }

    private void bindViews(View v) {
        this.funContainer = v.findViewById(R.id.linear_fun);
    }

    /**
     * Uses funContainer, so it can run only after onCreateView has bound the views. The container
     * is cleared first, so a repeat call rebuilds the menu instead of adding duplicates. All rows
     * share one LayoutParams with weight 1.0, so each takes an equal share of the container's free
     * space.
     */
    public void populateMenu() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0F // layout_weight
        );
        this.funContainer
                .removeAllViews();
        for (JSONObject item : (List<JSONObject>) MenuConfig.functions) {
            // Item "05" is hidden for "sch" users unless the flag is set
            if (item.optString("pty_no").equals("05") &&
                MenuConfig.getUserType(this.context).equals("sch")  &&
                !CommMainActivity.schoolFunctionEnabled) {
                continue;
            }
            // Each row is inflated without being attached and then added at the end, so menu order
            // follows the list order.
            View    itemView     = this.inflater
                                       .inflate(R.layout.item_pty, this.funContainer, false);
            LinearLayout itemLayout   = itemView.findViewById(R.id.layout);
            ImageView    imgIcon      = itemView.findViewById(R.id.img_icon);
            AlleTextView tvText       = itemView.findViewById(R.id.tv_name);
            itemLayout
                    .setLayoutParams(params);
            // img_res_side is read as a resource id, and optInt returns 0 when the key is missing.
            imgIcon
                    .setImageResource(item.optInt("img_res_side"));
            tvText
                    .setText(item.optString("pty_name"));
            itemLayout
                    .setOnClickListener(new View.OnClickListener() {
                        // The enhanced for loop gives each iteration its own item, so each row
                        // reports its own pty_no.
                        @Override
                        public void onClick(View v) {
                            SideBarFragment.this
                                    .listener
                                    .onFunctionSelected(item.optString("pty_no"));
                        }
                    });
            this.funContainer
                    .addView(itemView);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater
                                .inflate(R.layout.item_side_bar, container, false);
        this.bindViews(rootView);
        this.populateMenu();
        return rootView;
    }
}
