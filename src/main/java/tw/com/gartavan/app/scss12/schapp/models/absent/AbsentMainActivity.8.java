package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import callback.ApiCallback;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;

import app.util.ViewStyler;
import base.BaseActivity;
import model.AbsentPresenter;
import data.StudentRepository;
import util.DateUtil;
import feature.FeatureFlags;
import rg.ColorUtil;

public class AbsentMainActivity extends BaseActivity implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener {
    private AlertDialog alertDialog;
    private RecyclerView recyclerView;

    private List groupList;

    private AbsentPresenter presenter;

    /**
     * cornerRadius and itemPadding size the per-date chips; they stay 0 until assigned.
     */
    float cornerRadius;
    float itemPadding;
    private List absentItems = new ArrayList<>();
    private RecyclerView recyclerView2;
    private int absentCount = 0;
    private HeaderAdapter headerAdapter;


    /**
     * Shows one flat list in which header rows (isHeader true) and child rows are mixed. Each
     * position's view type is read from its JSON object.
     */
    class ClassRollCallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        private final LayoutInflater inflater;
        private static final int TYPE_HEADER = 1; // 群組標題的類型
        private static final int TYPE_CHILD = 0;

        public ClassRollCallAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // Every entry of the list must be a JSONObject, or the cast throws. A missing isHeader
            // makes the row a child.
            JSONObject obj = (JSONObject) AbsentMainActivity.getListItems(AbsentMainActivity.this).get(position);
            return obj.optBoolean("isHeader") ? TYPE_HEADER : TYPE_CHILD;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View view = inflater.inflate(R.layout.models_absent_std_main_group_item, parent, false);
                return new GroupHeaderViewHolder(view);
            } else {
                // 子項目的 View
                View view = inflater.inflate(R.layout.models_absent_std_main_child_item2, parent, false);
                return new ChildViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject item = (JSONObject) AbsentMainActivity.getListItems(AbsentMainActivity.this).get(position);

            if (type == TYPE_HEADER) {
                GroupHeaderViewHolder groupHeaderViewHolder = (GroupHeaderViewHolder) holder;
                String classname = item.optString("no");
                String stdname = item.optString("stdname");
                // For example, no "12" shows as "12 號".
                String class_title = String.format("%s 號", classname);
                String lsn_name = String.format("%s", stdname);

                groupHeaderViewHolder.dateText.setText(class_title);
                groupHeaderViewHolder.weekText.setText(lsn_name);
                groupHeaderViewHolder.headerLayout.setBackgroundColor(Color.parseColor("#f4f4f4"));
                groupHeaderViewHolder.dateText.setTextColor(Color.parseColor("#262626"));
                groupHeaderViewHolder.weekText.setTextColor(Color.parseColor("#262626"));
            } else {
                ChildViewHolder childViewHolder = (ChildViewHolder) holder;
                String label = item.optString("label");
                // A missing count shows as "0".
                String count = String.format(Locale.TAIWAN, "%d", item.optInt("count"));
                // ColorUtil.getColor must return a string Color.parseColor accepts, or binding
                // throws IllegalArgumentException.
                String color = ColorUtil.getColor(label);


                childViewHolder.clsText.setText(label);
                childViewHolder.lsnNameText.setText(count);
                childViewHolder.colorBar.setBackgroundColor(Color.parseColor(color));
            }
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getListItems(AbsentMainActivity.this).size();
        }
        class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout headerLayout;
            AlleTextView dateText;
            AlleTextView weekText;

            GroupHeaderViewHolder(View view) {
                super(view);
                headerLayout = (RelativeLayout) view.findViewById(R.id.layout);
                dateText = (AlleTextView) view.findViewById(R.id.dateText);
                weekText = (AlleTextView) view.findViewById(R.id.weekText);
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AbsentMainActivity.handleItemAction(AbsentMainActivity.this, getAdapterPosition());
                    }
                });

            }
        }
        class ChildViewHolder extends RecyclerView.ViewHolder {
           RelativeLayout layout;
           AlleTextView clsText;
           AlleTextView lsnNameText;
           View colorBar;


            ChildViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                clsText = (AlleTextView) view.findViewById(R.id.clsText);
                lsnNameText = (AlleTextView) view.findViewById(R.id.lsnNameText);
                colorBar = (View) view.findViewById(R.id.colorbar);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AbsentMainActivity.handleItemAction(AbsentMainActivity.this, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * One card per leave slip from getAbsentItems. Positions must match that list, and every entry
     * must be a JSONObject.
     */
    class AbsentLeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        private final LayoutInflater inflater;

        public AbsentLeaveAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_list_item, parent, false);

            return new AbsentViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AbsentViewHolder holder2 = (AbsentViewHolder) holder;

            JSONObject item = (JSONObject) AbsentMainActivity.getAbsentItems(AbsentMainActivity.this).get(position);
            try {
                // Missing keys become empty strings instead of throwing.
                String sdate = item.has("sdate") ? item.getString("sdate") : "";
                String abslib = item.optString("abslib");
                String abslibname = item.optString("abslibname");

                String con_username = item.has("con_username") ? item.getString("con_username") : "";
                // Without con_pos_name the requester title falls back to "教師" when flag 14 is on
                // and to "家長" otherwise.
                String con_pos_name = item.has("con_pos_name") ? item.getString("con_pos_name") : (FeatureFlags.isEnabled(14) ? "教師" : "家長");
                String sign_status = item.has("sign_status") ? item.getString("sign_status") : "";
                String classname = item.has("classname") ? item.getString("classname") : "";
                String stdno = String.format("%s號", item.has("stdno") ? item.getString("stdno") : "");
                String stdname = item.has("stdname") ? item.getString("stdname") : "";
                String del = item.optString("del");

                String con_time = DateUtil.formatDate(item.optString("con_time"), true, "9");
                // The date comes from con_time, but the weekday in parentheses is taken from
                // sdate, so the two can refer to different days.
                con_time = con_time.concat(DateUtil.formatPattern(sdate, "(E)"));


                // For example, con_pos_name "家長" and con_username "X" give "家長 X請假".
                String title = String.format("%s %s請假", con_pos_name, con_username);

                JSONArray aldate_ary;
                if (item.has("aldate_ary"))
                {
                    aldate_ary = item.getJSONArray("aldate_ary");
                }
                else
                {
                    aldate_ary = new JSONArray();
                }

                String file1 = item.optString("file1");

                 // For example, days 2 and lsns 7 give "2日(合計7節)"; missing values show as 0.
                 String lsns_name = String.format("%d日(合計%d節)", item.optInt("days"), item.optInt("lsns"));
                 ViewStyler styler = ViewStyler.with(AbsentMainActivity.this);
                 // Both button styles are reapplied on every bind, since recycled holders keep no
                 // state from this step.
                 styler.gradient("#2196f3", "#1A78C2").radius(4).padding(2, 2, 8, 8).applyTo(holder2.confirmButton);
                 ViewStyler styler2 = ViewStyler.with(AbsentMainActivity.this);
                 styler2.gradient("#fc3479", "#ff334e").radius(4).padding(2, 2, 8, 8).applyTo(holder2.sendButton);

                // An empty stdname marks a group leave slip: the name is replaced, the lesson
                // count is cleared and class and number are hidden. The else branch restores them
                // because the holder may have shown a group slip before.
                if (stdname.isEmpty()) {
                    stdname = "團體假單";
                    lsns_name = "";
                    holder2.clsText.setVisibility(View.GONE);
                    holder2.noText.setVisibility(View.GONE);
                } else
                {
                    holder2.clsText.setVisibility(View.VISIBLE);
                    holder2.noText.setVisibility(View.VISIBLE);
                }
                // Hidden on every bind so a recycled holder never keeps a reason from another
                // item; only case "2" makes it visible again.
                holder2.rejectReasonText.setVisibility(View.GONE);
                String sign_status_text = "";
                switch (sign_status) {
                    case "1":
                        sign_status_text = String.format("%s %s簽核中", item.optString("curr_sign_posname"), item.optString("curr_sign_teaname"));
                        holder2.statusText.setTextColor(Color.parseColor("#0ca000"));
                        break;
                    case "2":
                        holder2.rejectReasonText.setVisibility(View.VISIBLE);
                        String del_memo = item.optString("del_memo");
                        String sign_memo = item.optString("sign_memo");

                        sign_status_text = "已簽核";
                        String reason = "";

                        // If both memos are set, the return memo's status text and reason win,
                        // since that block runs second.
                        if (!StringUtil.isBlank(del_memo)) {
                            sign_status_text = String.format("%s %s已註銷", item.optString("del_posname"), item.optString("del_username"));
                            reason = String.format("註銷原因：%s", del_memo);
                            holder2.rejectReasonText.setText(del_memo);
                            holder2.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        }
                        // A return memo takes precedence over a cancellation memo
                        if (!StringUtil.isBlank(sign_memo)) {
                            sign_status_text = String.format("%s %s已退回", item.optString("last_sign_posname"), item.optString("last_sign_teaname"));
                            reason = String.format("退回原因：%s", sign_memo);
                            holder2.rejectReasonText.setText(sign_memo);
                            holder2.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        }
                        // This overwrites both raw memo texts set above with the prefixed reason.
                        // If both memos are blank, the reject line stays visible but empty.
                        holder2.rejectReasonText.setText(reason);
                        break;
                    case "9":
                        sign_status_text = String.format("%s %s已簽核", item.optString("last_sign_posname"), item.optString("last_sign_teaname"));
                        holder2.statusText.setTextColor(Color.parseColor("#2f82b5"));
                        break;
                    default:
                        sign_status_text = "已簽核";
                        break;
                }

                // This runs after the switch on purpose: a deleted slip ("1") always shows the
                // cancellation text in grey, whatever its sign_status.
                if ("1".equals(del)) {
                    sign_status_text = String.format("%s %s已註銷", item.optString("del_posname"), item.optString("del_username"));
                    holder2.statusText.setTextColor(Color.parseColor("#a8a8a8"));
                }

                String leave_title;
                // Leave types A and C, in either case, show "須補請假" in place of the requester
                // title.
                if(abslib.equalsIgnoreCase("A") || abslib.equalsIgnoreCase("C")) leave_title = "須補請假";
                else leave_title = title;

                holder2.libLayout.setCardBackgroundColor(Color.parseColor(ColorUtil.getColor(abslib)));
                StudentRepository repository = StudentRepository.getInstance(AbsentMainActivity.this);
                repository.getStudent(item.optInt("stdid"));
                holder2.confirmButton.setVisibility(View.GONE);
                // The confirm button is always hidden. The cancel button appears only when
                // ColorUtil.isCancelable accepts the item.
                holder2.sendButton.setVisibility(ColorUtil.isCancelable(item) ? View.VISIBLE : View.GONE);
                holder2.dateText.setText(con_time);
                holder2.libText.setText(abslibname);
                holder2.countText.setText(lsns_name);
                holder2.reasonText.setText(leave_title);



                // A non-empty aldate_ary replaces the plain lesson text with one inflated row per
                // date.
                if (aldate_ary.length() > 0)
                {
                    holder2.lessonText.setVisibility(View.GONE);
                    // Holders are recycled, so rows added for an earlier item must be removed
                    // first; otherwise date rows pile up with each rebind.
                    holder2.dateLayout.removeAllViews();

                    for (int i = 0; i < aldate_ary.length(); i++)
                    {

                        JSONObject obj = aldate_ary.getJSONObject(i);
                        // Inflating with a null root makes Android drop the layout_* attributes on
                        // the XML root, so each date row gets default LinearLayout parameters from
                        // dateLayout.
                        View dateItem = inflater.inflate(R.layout.models_absent_date_list_item, null);
                        AlleTextView dateText = (AlleTextView) dateItem.findViewById(R.id.dateText);
                        AlleTextView daylsnText = (AlleTextView) dateItem.findViewById(R.id.daylsnText);

                        ViewStyler dateStyler = ViewStyler.with(AbsentMainActivity.this).color("#e3e3e3").radius(cornerRadius);
                        dateStyler.padding(0, 0, itemPadding, itemPadding).applyTo(dateText);

                        dateText.setText(obj.optString("date"));
                        // daylsn is drawn in dark grey and actlsn in light grey. Both values go
                        // into the markup as they are, so Html.fromHtml also interprets any tags
                        // inside them.
                        String text = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>", obj.optString("daylsn"), obj.optString("actlsn"));
                        // A cancelled date gets a red line below it with who cancelled it and
                        // when.
                        if ("1".equals(obj.optString("del"))) {
                            text = text.concat(String.format("<br><font color=#E54B4A>%s</font>", String.format("%s %s %s已註銷", obj.optString("del_posname"), obj.optString("del_username"), obj.optString("del_time"))));
                        }

                        daylsnText.setText(Html.fromHtml(text));
                        holder2.dateLayout.addView(dateItem);
                    }
                }
                else
                {
                    // Without per-date entries, the single aldate string is shown with each "|"
                    // turned into a line break, e.g. "a|b" becomes two lines. The pipe is escaped
                    // because replaceAll takes a regex.
                    String aldate = item.has("aldate") ? item.getString("aldate") : "";
                    aldate = aldate.replaceAll("\\|", "\n");

                    holder2.lessonText.setVisibility(View.VISIBLE);
                    holder2.lessonText.setText(aldate);
                }


                holder2.statusText.setText(sign_status_text);
                holder2.clsText.setText(classname);
                holder2.noText.setText(stdno);
                holder2.nameText.setText(stdname);
                if (file1.length() > 0) {
                    holder2.filePic.setVisibility(View.VISIBLE);
                    // file1 is a path relative to the configured target base URL.
                    String url = GlobalConfig.getInstance().getTargetUrlBase().concat(file1);
                    // The listener captures this bind's item and url; a rebind replaces it.
                    holder2.filePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String message = String.format("%s %s號 %s 附件圖片", item.optString("classname"), item.optString("stdno"), item.optString("stdname"));
                            AbsentMainActivity.submitWithParams(AbsentMainActivity.this, message, url);
                        }
                    });
                } else {
                    holder2.filePic.setVisibility(View.GONE);
                }
                String package_name = getPackageName();
                // The sync time is only shown in this app variant
                if(package_name.equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                    String sync_status = item.optString("sync_status");
                    // Only sync_status "2" shows the write-back time. Outside this package the
                    // sync row's visibility is never changed here.
                    if(sync_status.equals("2")) {
                        holder2.syncTimeLayout.setVisibility(View.VISIBLE);
                        String sync_time = String.format("回寫時間: %s", DateUtil.formatDate(item.optString("sync_time"), false, "8"));
                        holder2.syncTimeText.setText(sync_time);
                    } else {
                        holder2.syncTimeLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getAbsentItems(AbsentMainActivity.this).size();
        }
        class AbsentViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            CardView libLayout;
            AlleTextView libText;
            AlleTextView reasonText;
            AlleTextView rejectReasonText;
            AlleTextView statusText;
            LinearLayout dateLayout;
            AlleTextView lessonText;
            LinearLayout confirmButton;
            LinearLayout sendButton;
            AlleTextView clsText;
            AlleTextView noText;
            AlleTextView nameText;
            LinearLayout layout;
            ImageView filePic;
            AlleTextView countText;
            LinearLayout syncTimeLayout;
            AlleTextView syncTimeText;

            AbsentViewHolder(View view) {
                super(view);
                dateText = (AlleTextView) view.findViewById(R.id.dateText);
                libLayout = (CardView) view.findViewById(R.id.libLayout);
                libText = (AlleTextView) view.findViewById(R.id.libText);
                reasonText = (AlleTextView) view.findViewById(R.id.reasonText);
                statusText = (AlleTextView) view.findViewById(R.id.statusText);
                lessonText = (AlleTextView) view.findViewById(R.id.lessonText);
                sendButton = (LinearLayout) view.findViewById(R.id.sendBtn);
                clsText = (AlleTextView) view.findViewById(R.id.clsText);
                noText = (AlleTextView) view.findViewById(R.id.noText);
                nameText = (AlleTextView) view.findViewById(R.id.nameText);
                dateLayout = (LinearLayout) view.findViewById(R.id.dateLayout);
                filePic = (ImageView) view.findViewById(R.id.filePic);
                confirmButton = (LinearLayout) view.findViewById(R.id.confirmBtn);
                layout = (LinearLayout) view.findViewById(R.id.layout);
                rejectReasonText = (AlleTextView) view.findViewById(R.id.rejectReasonText);
                countText = (AlleTextView) view.findViewById(R.id.countText);
                syncTimeLayout = (LinearLayout) view.findViewById(R.id.syncTimeLayout);
                syncTimeText = (AlleTextView) view.findViewById(R.id.syncTimeText);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // getAdapterPosition() returns -1 while the holder is being removed or
                        // rebound; indexing the list with it would throw.
                        if (getAdapterPosition() < 0) return;

                        JSONObject abs = (JSONObject) AbsentMainActivity.getAbsentItems(AbsentMainActivity.this).get(getAdapterPosition());
                        AppLog.debug(AbsentMainActivity.getSimpleClassName(AbsentMainActivity.this), "abs = " + abs);
                        Intent intent = new Intent(AbsentMainActivity.this, StdLeaveDetailActivity.class);
                        intent.putExtra("data", abs.toString());
                        // Only a slip still in signing (sign_status "1") opens the detail screen
                        // as editable.
                        boolean flag = abs.optString("sign_status").equals("1") ? true : false;
                        AppLog.debug(AbsentMainActivity.getSimpleClassName(AbsentMainActivity.this), "flag = " + flag);
                        intent.putExtra("editable", flag);
                        // Request code 1002 marks this return in the activity result callback.
                        startActivityForResult(intent, 1002);
                    }
                });
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0) return;
                        // The item is read at tap time and captured by the dialog, so the confirm
                        // action cancels this slip's id even if the list changes while the dialog
                        // is open.
                        JSONObject abs = (JSONObject) AbsentMainActivity.getAbsentItems(AbsentMainActivity.this).get(getAdapterPosition());
                        String message = String.format("確定要註銷 %s 的假單？", abs.optString("stdname"));
                        new AlertDialog.Builder(AbsentMainActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Skips the call when isRapidClick() reports true, so
                                        // repeated taps on confirm don't send confirmAbsent more
                                        // than once.
                                        if (GlobalConfig.getInstance().isRapidClick()) return;
                                        // A missing id reaches confirmAbsent as 0, because optInt
                                        // defaults to 0.
                                        confirmAbsent(abs.optInt("id"));
                                    }
                                }).setNeutralButton(R.string.cancel, null).show();
                    }
                });


            }
        }
    }
}
