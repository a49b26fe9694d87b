package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtil;
import callback.ApiCallback2;
import rg.ColorUtil;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import callback.ApiCallback;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;
import model.AbsentPresenter;
import base.BaseActivity;
import app.util.ViewStyler;

public class AbsentMainActivity extends BaseActivity implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener {

    private AbsentPresenter presenter;
    private RecyclerView recyclerView;
    AbsentAdapter absentAdapter;
    float itemPadding;
    float cornerRadius;
    AlleTextView footerText;

    private RecyclerView recyclerView2;
    private AlleTextView headerText;
    private int selectedIndex = 0;
    private List dataList = new ArrayList<>();
    private String queryText = "";

    /**
     * Lists the requests from `getAbsOrderList`. Each row shows student, type, dates and
     * attachment, with approve and reject buttons and a selection checkbox.
     */
    public class AbsentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // The count is read from `getAbsOrderList` on every call, so binding and counting
            // always use the same current list.
            return getAbsOrderList(AbsentMainActivity.this).size();
        }

        @Override

        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The item is the live object from that list, not a copy; the checkbox listener below
            // writes to it.
            final JSONObject item = (JSONObject) getAbsOrderList(AbsentMainActivity.this).get(position);
            AbsentViewHolder viewHolder = (AbsentViewHolder)holder;

            // `getJSONArray`, `getInt` and `getJSONObject` can throw. A throw stops binding
            // partway, and views already set keep their values.
            try {

                String stdname = item.optString("stdname");
                String stdno = item.optString("stdno");
                String clsName = item.optString("classname");
                // Builds class, seat number and name, e.g. classname "301" and stdno "5" give "301
                // 5號 " followed by the name.
                String stdnameStr = String.format("%s %s號 %s", clsName, stdno, stdname);

                item.optString("group");

                String absLib = item.optString("abslib");
                String absLibName = item.optString("abslibname");
                String absLibColor = ColorUtil.getColor(absLib);

                int days = item.optInt("days");
                int lsns = item.optInt("lsns");
                // Example: days 2 and lsns 7 give "2日(合計7節)".
                String countStr = String.format("%d日(合計%d節)", days, lsns);

                String con_time = DateUtil.format(item.optString("con_time"),true, "9");
                String con_pos_name = item.optString("con_pos_name");
                String con_username = item.optString("con_username");
                String applyNameStr = String.format("%s %s %s請假", con_time, con_pos_name, con_username);

                String lsnmemo = item.optString("lsnmemo");

                final boolean checked = item.optBoolean("checked");

                ViewStyler.with(AbsentMainActivity.this)
                        .colors("#F3F3F3", "#BDBDBD").radius(5)
                        .padding(5,5,5,5)
                        .applyAll(new View[]{viewHolder.rejectBtn, viewHolder.approveBtn});

                // A request without a student name is a group request
                if (stdname.isEmpty()) {
                    stdnameStr = "團體假單";
                    countStr = "";
                }

                viewHolder.stdNameText.setText(stdnameStr);
                viewHolder.libText.setText(absLibName);
                viewHolder.libCard.setCardBackgroundColor(Color.parseColor(absLibColor));
                viewHolder.countText.setText(countStr);
                viewHolder.applyNameText.setText(applyNameStr);
                viewHolder.memoText.setText(lsnmemo);
                viewHolder.checkBox.setChecked(checked);

                // When `aldate_ary` is missing, the loop gets an empty array and the row shows no
                // dates.
                JSONArray aldate_ary = item.has("aldate_ary") ? item.getJSONArray("aldate_ary") : new JSONArray();
                // A missing id becomes 0, and that value is what the buttons pass on.
                final int id = item.has("id") ? item.getInt("id") : 0;

                final String fileUrl = item.optString("file1");

                // Listeners are set again on every bind, so a recycled row acts on its current
                // item, not an earlier one.
                viewHolder.approveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = String.format("確定要核准 %s 的假單？", item.optString("stdname"));
                        // The last argument is "1" for the approve button and "2" for the reject
                        // button.
                        openConfirmDialog(AbsentMainActivity.this,id, message, "1");
                    }
                });

                viewHolder.rejectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = String.format("確定要退回 %s 的假單？", item.optString("stdname"));
                        openConfirmDialog(AbsentMainActivity.this,id, message, "2");
                    }
                });

                // Row views are recycled, so old date rows are cleared first. Otherwise a reused
                // row would keep the dates of the request it showed before.
                viewHolder.dateLayout.removeAllViews();
                for(int i = 0; i < aldate_ary.length(); i++){
                    JSONObject dateItem = aldate_ary.getJSONObject(i);
                    View dateView = inflater.inflate(R.layout.models_absent_date_list_item, null);
                    TextView dateText = dateView.findViewById(R.id.dateText);
                    TextView daylsnText = dateView.findViewById(R.id.daylsnText);

                    ViewStyler.with(AbsentMainActivity.this)
                            .color("#e3e3e3").radius(cornerRadius)
                            .padding(0,0,itemPadding,itemPadding)
                            .apply(dateText);

                    dateText.setText(dateItem.optString("date"));

                    // The string is HTML so the two values can have different colours; it is
                    // parsed by `Html.fromHtml` below.
                    String daylsn = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                            dateItem.optString("daylsn"), dateItem.optString("actlsn"));


                    // Cancelled dates show who cancelled them and when
                    if ("1".equals(dateItem.optString("del"))) {
                        String del_posname = dateItem.optString("del_posname");
                        String del_username = dateItem.optString("del_username");
                        String del_time = dateItem.optString("del_time");
                        String delInfo = String.format("%s %s %s已註銷", del_posname, del_username, del_time);

                        daylsn = daylsn + String.format("<br><font color=#E54B4A>%s</font>",delInfo);
                    }

                    daylsnText.setText(Html.fromHtml(daylsn));

                    viewHolder.dateLayout.addView(dateView);
                }

                if (fileUrl.length() > 0 ) {
                    viewHolder.picLayout.setVisibility(View.VISIBLE);
                    // The attachment path is relative; the configured base URL is put in front of
                    // it.
                    final String fullUrl = GlobalConfig.getInstance().getTargetUrlBase().concat(fileUrl);
                    Glide.with(AbsentMainActivity.this)
                            .load(fullUrl)
                            .into(viewHolder.picImage);

                    viewHolder.picText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String clsTitleName = item.optString("classname");
                            String clsStdno = item.optString("stdno");
                            String clsStdName = item.optString("stdname");
                            String title = String.format("%s %s號 %s 附件圖片", clsTitleName, clsStdno, clsStdName);
                            submitWithParams(AbsentMainActivity.this, title, fullUrl);
                        }
                    });

                    // Shows only the file name. "a/b/c.jpg" gives "c.jpg", and a path with no
                    // slash is shown whole, because `lastIndexOf` returns -1.
                    viewHolder.picText.setText(fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
                } else {
                    // This must be hidden explicitly, because a recycled row may still show an
                    // earlier request's attachment.
                    viewHolder.picLayout.setVisibility(View.GONE);
                }




                // The checkbox writes its state straight into the shared JSONObject, so the list
                // itself holds the selection. The value written is the negation of `checked`
                // captured at bind time; `notifyItemChanged` rebinds the row, which captures the
                // new value so the next click toggles back.
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            item.put("checked", !checked);
                            absentAdapter.notifyItemChanged(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The footer count is rebuilt by scanning every item, not adjusted by one.
                        // For example, three checked items give "已選擇 3筆假單", and none gives the
                        // prompt text.
                        int checkedCount = 0;

                        for(int i = 0; i < getAbsOrderList(AbsentMainActivity.this).size(); i++ ){
                            if(((JSONObject) getAbsOrderList(AbsentMainActivity.this).get(i)).optBoolean("checked")){
                                checkedCount += 1;
                            }
                        }


                        if(checkedCount == 0){
                            footerText.setText("請勾選假單");
                        }
                        else{
                            footerText.setText(String.format("已選擇 %d筆假單",checkedCount));
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.models_absent_main_approve_list_item, parent, false);
            return new AbsentViewHolder(view);
        }

        /**
         * Holds the views of one request row, looked up once when the row is created.
         */
        class AbsentViewHolder extends RecyclerView.ViewHolder {

            AlleTextView stdNameText,libText,countText,applyNameText,memoText,picText;
            LinearLayout dateLayout,picLayout,rejectBtn,approveBtn;
            CheckBox checkBox;
            ImageView picImage;
            CardView libCard;

            AbsentViewHolder(View itemView) {
                super(itemView);
                stdNameText = itemView.findViewById(R.id.stdnameText);
                libText = itemView.findViewById(R.id.libText);
                countText = itemView.findViewById(R.id.countText);
                applyNameText = itemView.findViewById(R.id.applyNameText);
                memoText = itemView.findViewById(R.id.memoText);
                picText = itemView.findViewById(R.id.picText);

                dateLayout = itemView.findViewById(R.id.dateLayout);
                picLayout = itemView.findViewById(R.id.picLayout);
                rejectBtn = itemView.findViewById(R.id.rejectBtn);
                approveBtn = itemView.findViewById(R.id.approveBtn);
                picImage = itemView.findViewById(R.id.pic);
                libCard = itemView.findViewById(R.id.libCard);

                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }

    }
}
