/*
 * Fetches roll-call records from the cadre_rollcall select endpoint and shows each one as a card
 * in a vertical RecyclerView, with an absence summary and the name and time of whoever took the
 * roll. The activity and its inner RollcallAdapter share one list, items, holding the raw
 * JSONObjects. showRollcallData replaces that list and then tells the adapter to redraw. The
 * confirm button posts an update for the card's class and period. The card body and the edit
 * button open MorningAbsentClassActivity instead. After a successful update, and whenever a
 * started activity returns, loadRollcallData runs again, so the list always comes from a fresh
 * fetch.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import callback.ApiCallback2;

import request.ApiRequest2;

import util.DateUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class AbsentVerifyStdRollcallActivity extends BaseActivity implements ApiCallback2, ApiCallback {
    /**
     * Keeps only the text after the last dot of the runtime class name, so logs carry the short
     * class name rather than the full package path.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    RollcallAdapter adapter;
    /**
     * Raw list of JSONObject, one per card, read by position in onBindViewHolder and getItemCount.
     * showRollcallData swaps in a new list instead of clearing this one.
     */
    ArrayList items = new ArrayList();
    private AlleTextView noDataText;
    private UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is added to GlobalConfig before the layout is set. initComponents needs the
        // inflated layout, so setContentView must come before it.
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_verify_std_rollcall);
        initComponents();

    }

    /**
     * The order matters: the adapter must exist before bindViews attaches it, and the fetch starts
     * last so the views and the no-data label are in place when its reply is handled.
     */
    private void initComponents() {
        userProfile = AccountManager.getInstance(this).getUserProfile();
        adapter = new RollcallAdapter(this);
        bindViews();
        setupNavigationBar();
        setupExtras();
        loadRollcallData();

    }

    private void onBackClicked(View v) {
        finishPage();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        this.noDataText =  (AlleTextView) findViewById(R.id.nodata);

    }


    private void setupExtras() {
    }

    /**
     * Builds the top bar with a back chevron and a fixed title, then places it in modeltopLayout.
     * A fragment already in that slot, as after recreation, is replaced rather than stacked.
     */
    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.createDefault();

        navBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> onBackClicked(v)));
        String title = "課堂點名核可";
        navBar.setTitleText(title);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment frag = fragmentManager
                .findFragmentById(R.id.modeltopLayout);
        // findFragmentById returns null on first creation, so add is used then. Otherwise replace
        // swaps out the old bar.
        if ( frag== null) {
            ft.add(R.id.modeltopLayout, navBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navBar);
            ft.commit();
        }

    }

    @Override
    public void onApiRequest(JSONArray array, String apiName, JSONObject object) {
        AppLog.log(tag, "ApiName = " + apiName +  " para = " + array);
    }
    public void finishPage() {
        finish();
    }

    @Override
    public void onApiError(String apiName, String error, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + " returnCode = " + error + " para = " + extra);
        try {
            String msg = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to the first colon. For "E01:Bad date" the dialog shows "Bad
            // date". With no colon, indexOf gives -1, the start is 0, and the whole message is
            // kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiEmpty(JSONObject extra, String apiName) {

    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        switch (apiName) {
            case "updateStabsentlsn":
                loadRollcallData();
                break;
            case "getSignRollCallDatas":
                showRollcallData(para);
                break;
        }
    }

    /**
     * Copies each array element into a new list. A non-object element throws JSONException out to
     * onApiSuccess. An empty array leaves the list empty and shows the no-data label.
     */
    private void showRollcallData(JSONArray data) throws JSONException {
        items = new ArrayList();
        for (int i=0; i < data.length(); i++) {
            JSONObject rollcallData = data.getJSONObject(i);
            items.add(rollcallData);
        };
        if (items.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // A full refresh is needed because the whole list reference was replaced. Position-based
        // notifications would not describe the change.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadRollcallData();
    }

    /**
     * Binds each JSONObject in the activity's items to one card. It reaches the list through
     * getOuterActivity on every call, so it always sees the list most recently assigned by
     * showRollcallData.
     */
    class RollcallAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public RollcallAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        class RollcallViewHolder extends RecyclerView.ViewHolder {
            AlleTextView lsnText, lsnTimeText, lsnTime2Text, doneText, yetDivider, yetText, statusText, teaNameText, absentText, divider, newStatusText, borderText, spanText;
            LinearLayout statLayout, layout, statusLayout, lsnInfoLayout, rollcallLayout;
            ImageView icon, spanIcon;
            RelativeLayout spanLayout;
            View colorBar;
            CardView rollcallBtn, editBtn,  confirmBtn, spanBtn;
            RecyclerView lessonRecycler;

            RollcallViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                colorBar = itemView.findViewById(R.id.colorbar);
                lsnText = itemView.findViewById(R.id.lsnText);
                lsnTimeText = itemView.findViewById(R.id.lsnTimeText);
                lsnTime2Text = itemView.findViewById(R.id.lsnTime2Text);
                doneText = itemView.findViewById(R.id.doneText);
                yetDivider = itemView.findViewById(R.id.yetDivider);
                yetText = itemView.findViewById(R.id.yetText);
                statLayout = itemView.findViewById(R.id.statLayout);
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                teaNameText = itemView.findViewById(R.id.teanameText);
                statusText = itemView.findViewById(R.id.statusText);
                statusLayout = itemView.findViewById(R.id.statusLayout);
                rollcallBtn = itemView.findViewById(R.id.rollcallBtn);
                spanBtn = itemView.findViewById(R.id.spanBtn);
                spanText = itemView.findViewById(R.id.spanText);
                divider = itemView.findViewById(R.id.divider);
                lessonRecycler = itemView.findViewById(R.id.recyclerView);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AbsentVerifyStdRollcallActivity.this, RecyclerView.VERTICAL, false);
                // The nested lesson list needs its own layout manager before it can lay out
                // children, even though onBindViewHolder keeps it hidden.
                lessonRecycler.setLayoutManager(linearLayoutManager);
                lsnInfoLayout = itemView.findViewById(R.id.lsnInfoLayout);
                rollcallLayout = itemView.findViewById(R.id.rollcallLayout);
                spanIcon = itemView.findViewById(R.id.spanIcon);
                spanLayout = itemView.findViewById(R.id.spanLayout);
                absentText = itemView.findViewById(R.id.absentText);
                borderText = itemView.findViewById(R.id.border);
                newStatusText = itemView.findViewById(R.id.newStatusText);
                confirmBtn = itemView.findViewById(R.id.confirmBtn);
                editBtn = itemView.findViewById(R.id.editBtn);
                spanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative while the holder is detached or its row
                        // is being removed. Using it as an index would fail.
                        if(getAdapterPosition() < 0) return;
                        try {
                            ((JSONObject) getOuterAdapter().getOuterActivity().items.get(getAdapterPosition())).put("is_span", !((JSONObject) getOuterAdapter().getOuterActivity().items.get(getAdapterPosition())).optBoolean("is_span"));
                            getOuterAdapter().notifyItemChanged(getAdapterPosition());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            final RollcallAdapter getOuterAdapter() {
                return RollcallAdapter.this;
            }
        }

        final AbsentVerifyStdRollcallActivity getOuterActivity() {
            return AbsentVerifyStdRollcallActivity.this;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int vertical){
            View view = inflater.inflate(R.layout.models_absent_main_lsn_item, parent, false);
            return new RollcallViewHolder(view);
        }

        @Override
        public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder, int position){
            final RollcallViewHolder rollcallHolder = (RollcallViewHolder) holder;
            rollcallHolder.lsnTime2Text.setVisibility(View.GONE);
            rollcallHolder.absentText.setVisibility(View.GONE);
            rollcallHolder.itemView.findViewById(R.id.border).setVisibility(View.GONE);
            final JSONObject item = (JSONObject) this.getOuterActivity().items.get(position);
            AppLog.log(tag, "object = " + item);
            String name = item.optString("name");
            rollcallHolder.lsnText.setText(name);

            String subj = item.optString("lsnname");
            String stime = item.optString("stime");
            String etime = item.optString("etime");
            String time = String.format("%s-%s", DateUtil.formatDate(stime), DateUtil.formatDate(etime));
            String teaname = item.optString("lsnteaname");
            JSONObject nabsdate = item.has("set_nabsdate") ? item.optJSONObject("set_nabsdate") : new JSONObject();
            // Two lines: the formatted roll-call date, then subject, class name and lsnlcname
            // separated by spaces. This replaces the plain name set just above as the card's main
            // text.
            String info = String.format("%s\n%s %s %s", DateUtil.formatDateWithPattern(item.optString("rollcall_date"), false, "93"), subj, item.optString("clsname"), item.optString("lsnlcname"));

            String txtcolor = "#38b7c7";
            boolean isFull = true;
            // acrr sums up the absences. Key "0" is removed first, and this changes the stored
            // item. With no "c" key, any key left means not everyone is present. With "c", its
            // value is the absence count, and the card counts as full only when "c" is the only
            // key. Examples: {"c":3} gives absCnt 3; {"c":0,"x":1} gives isFull false; a null or
            // empty acrr stays full.
            JSONObject acrr = item.optJSONObject("acrr");
            int std_num = item.optInt("std_num");
            int absCnt = 0;
            if (acrr != null) {
                if (acrr.has("0"))
                    acrr.remove("0");
                Iterator it = acrr.keys();
                List<String> keys = new ArrayList<>();
                while (it.hasNext()) keys.add((String) it.next());
                if (!acrr.has("c") && keys.size() > 0) {
                    isFull = false;
                } else if (acrr.has("c")) {
                    absCnt = acrr.optInt("c");
                    isFull = keys.size() > 1 ? false : true;
                }
            }

            rollcallHolder.colorBar.setBackgroundColor(Color.parseColor(txtcolor));
            rollcallHolder.spanLayout.setVisibility(View.GONE);
            rollcallHolder.lsnInfoLayout.setVisibility(View.VISIBLE);
            rollcallHolder.statLayout.setVisibility(View.INVISIBLE);
            rollcallHolder.rollcallLayout.setVisibility(View.VISIBLE);
            rollcallHolder.lessonRecycler.setVisibility(View.GONE);
            rollcallHolder.icon.setVisibility(View.VISIBLE);
            rollcallHolder.spanBtn.setVisibility(View.INVISIBLE);
            rollcallHolder.lsnText.setText(info);
            rollcallHolder.teaNameText.setText(teaname);
            rollcallHolder.lsnTimeText.setText(time);
            rollcallHolder.lsnTimeText.setVisibility(View.GONE);
            rollcallHolder.statusLayout.setVisibility(View.GONE);
            rollcallHolder.newStatusText.setVisibility(View.VISIBLE);
            rollcallHolder.rollcallBtn.setVisibility(View.GONE);
            rollcallHolder.confirmBtn.setVisibility(View.VISIBLE);
            rollcallHolder.editBtn.setVisibility(View.VISIBLE);
            // Status line with the student name and roll-call time in parentheses, using the same
            // date formatter with the "6" pattern argument.
            String newStatus = String.format("(%s %s完成點名)", item.optString("stdname"), DateUtil.formatDateWithPattern(item.optString("rollcall_time"), false, "6"));
            rollcallHolder.newStatusText.setText(newStatus);
            String txtc = "#315a7e";
            rollcallHolder.newStatusText.setTextColor(Color.parseColor(txtc));
            // The three branches are checked in order. A positive count shows the absent total.
            // Otherwise a non-full record shows an empty label. Otherwise the label shows std_num
            // as everyone present, e.g. 32 when std_num is 32.
            if (absCnt > 0) {
                String absContent = String.format("缺曠 %d人", absCnt);
                rollcallHolder.absentText.setText(absContent);
                rollcallHolder.absentText.setVisibility(View.VISIBLE);
                rollcallHolder.absentText.setTextColor(Color.parseColor("#ff4141"));
            } else if (!isFull) {
                rollcallHolder.absentText.setText("");
                rollcallHolder.absentText.setVisibility(View.VISIBLE);
                rollcallHolder.absentText.setTextColor(Color.parseColor("#498e24"));
            } else {
                String absContent = String.format("%d人全到", std_num);
                rollcallHolder.absentText.setText(absContent);
                rollcallHolder.absentText.setVisibility(View.VISIBLE);
                rollcallHolder.absentText.setTextColor(Color.parseColor("#498e24"));
            }

            rollcallHolder.rollcallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Copies the lesson fields into the keys the next screen reads from
                        // GlobalConfig. These put calls overwrite "name" on the shared item.
                        item.put("name",item.optString("lsnname"));
                        item.put("lcname_new", item.optString("lsnlcname"));
                        item.put("teaname_new", item.optString("lsnteaname"));
                        item.put("classname_new", item.optString("clsname"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GlobalConfig.getInstance().setUserInfo(item);
                    Intent intent = new Intent(AbsentVerifyStdRollcallActivity.this, MorningAbsentClassActivity.class);
                    intent.putExtra("nowDate", item.optString("rollcall_date"));
                    intent.putExtra("classid", item.optString("clsno"));
                    intent.putExtra("auth", "1");
                    intent.putExtra("rollcall_type", "2");
                    intent.putExtra("absorder", item.optInt("absorder"));
                    // The request code is not checked on return; any result reloads the list
                    // through onActivityResult.
                    startActivityForResult(intent, 11022);
                }
            });

            rollcallHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // Tapping anywhere on the card runs the same handler as the roll-call button.
                     // performClick calls the listener even while that button is hidden.
                     rollcallHolder.rollcallBtn.performClick();
                }
            });
            rollcallHolder.confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the approval for this card's date, period and class. A successful
                    // reply reloads the list through onApiSuccess.
                    updateLessonAbsent(item);
                }
            });
            // Same as the roll-call button handler, except that it adds the "isedit" extra set to
            // true.
            rollcallHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        item.put("name",item.optString("lsnname"));
                        item.put("lcname_new", item.optString("lsnlcname"));
                        item.put("teaname_new", item.optString("lsnteaname"));
                        item.put("classname_new", item.optString("clsname"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GlobalConfig.getInstance().setUserInfo(item);
                    Intent intent = new Intent(AbsentVerifyStdRollcallActivity.this, MorningAbsentClassActivity.class);
                    intent.putExtra("nowDate", item.optString("rollcall_date"));
                    intent.putExtra("classid", item.optString("clsno"));
                    intent.putExtra("auth", "1");
                    intent.putExtra("rollcall_type", "2");
                    intent.putExtra("isedit",  true);
                    intent.putExtra("absorder", item.optInt("absorder"));
                    startActivityForResult(intent, 11022);
                }
            });

        }

        @Override
        public int getItemCount () {
            return this.getOuterActivity().items.size();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event finishes the page. Repeats from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            finishPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends a request whose only argument is the method name. The reply comes back under
     * "getSignRollCallDatas" and fills the list. Build or send errors are only printed, and the
     * current list stays.
     */
    protected void loadRollcallData() {
        try {
            JSONObject argv = new JSONObject();
            argv.put("method", "getSignRollCallDatas");
            ApiRequest2 apiReqest = new ApiRequest2(AbsentVerifyStdRollcallActivity.this);
            apiReqest.request("getSignRollCallDatas", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/cadre_rollcall/select", argv, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the update request with an empty "jary" array along with the date, period and class.
     * Because clsno is read with optString, a missing key yields an empty string.
     */
    protected void updateLessonAbsent(JSONObject data) {
        try {
            JSONObject argv = new JSONObject();
            argv.put("date", data.optString("rollcall_date"));
            argv.put("absorder", data.optInt("absorder"));
            argv.put("jary", new JSONArray());
            // year is the first character of clsno, e.g. "301" gives "3". An empty clsno makes
            // substring throw. The catch below absorbs that, and no request is sent.
            argv.put("year", data.optString("clsno").substring(0, 1));
            argv.put("classid", data.optString("clsno"));
            ApiRequest2 apiReqest = new ApiRequest2(AbsentVerifyStdRollcallActivity.this);
            apiReqest.request("updateStabsentlsn", GlobalConfig.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stabsentlsn/update", argv, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
