package app.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountManager;
import tw.com.ischool.ntpc.R;

/**
 * The education points' drawer menu (the right-hand drawer of models/edu_point's screens): one row
 * per screen of the module; the row of the screen showing (setSelectedIndex, the "index" extra) is
 * bold, a tap on another row opens that screen with its index and closes this one. The statistics
 * row is for school staff (usertype sch) only.
 */
public class DrawerMenuAdapter extends RecyclerView.Adapter<DrawerMenuAdapter.ItemHolder> {

    private static final String PACKAGE = "tw.com.gartavan.app.scss12.schapp.models.edu_point.";
    private static final String[] NAMES = {"我的積點", "積點活動", "兌換商品", "活動積點統計"};
    private static final String[] SCREENS = {"EduPointSelfActivity", "EduPointEventMoreActivity",
            "EduPointProductActivity", "EduPointStatEventActivity"};

    private final Context context;
    private final int count;
    private int selectedIndex;

    public DrawerMenuAdapter(Context context) {
        this.context = context;
        this.count = "sch".equals(AccountManager.getInstance(context).getUserProfile().getUserType())
                ? NAMES.length : NAMES.length - 1;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.models_edu_point_nav_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.name.setText(NAMES[position]);
        holder.name.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setOnClickListener(v -> {
            if (position == selectedIndex) {
                return;
            }
            Intent intent = new Intent().setClassName(context, PACKAGE + SCREENS[position]);
            intent.putExtra("index", position);
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ItemHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}
