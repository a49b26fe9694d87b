/*
 * Shows a student's library borrowing record: the screen reads a display name and an ID number
 * from the launching Intent, asks the API for that ID's record, and splits the reply into reading,
 * history, overdue and reserve lists. Four tab labels share one click listener, which restyles the
 * tabs and hands the chosen list to the inner BookAdapter for the RecyclerView. onCreate must set
 * the layout before setUp, because setUp binds views and starts the request. The reply comes back
 * through onApiSuccess under the "getRecord" tag. That handler fills the lists, shows only the
 * tabs that have data, picks a default tab and computes the remaining borrowing quota.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback;

import config.AppConfig;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class LibRecActivity extends BaseActivity implements ApiCallback {
    /**
     * Padding for the grey memo boxes, taken from the margin_half dimension through
     * ViewUtils.pxToDp. Used for list rows and the detail dialog.
     */
    float halfMargin;
    private AlleTextView tvBorrowQuota;
    private AlleTextView tvOverdue;
    private AlleTextView tvReserve;
    private AlleTextView tvReading;
    private AlleTextView tvHistory;

    /**
     * Class name without its package, used as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    private BookAdapter adapter;
    /**
     * The four lists start empty, so tab clicks and length() calls work before any reply arrives.
     * They keep those values if the reply has no rows.
     */
    private JSONArray readingList = new JSONArray();
    private JSONArray historyList = new JSONArray();
    private JSONArray overdueList = new JSONArray();
    private JSONArray reserveList = new JSONArray();

    private GlobalConfig session;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;

    private void finishActivity() {
        finish();
    }

    /**
     * Turns a missing array into an empty one, so the tab lists are never null when passed to
     * setData or measured.
     */
    private static JSONArray arrayOrEmpty(JSONArray array) {
        return array != null ? array : new JSONArray();
    }

    /**
     * Must run after setContentView. It creates the shared objects, binds views, builds the tabs
     * and adapter, and only then sends the request, so the reply always finds the views and
     * adapter ready.
     */
    private void setUp() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getUserProfile();
        progressDialog = new ProgressDialog(this);
        halfMargin = ViewUtils.pxToDp(this.getResources().getDimension(R.dimen.margin_half), this);

        // 取得父 Acticity 傳過來的值
        String name = getIntent().hasExtra("name") ? getIntent().getStringExtra("name") : "";
        String idno = getIntent().hasExtra("idno") ? getIntent().getStringExtra("idno") : "";

        bindViews();
        setupNavBar(name + " 借閱紀錄");

        setupTabs();
        // Overdue and reserve stay hidden until a reply shows that those lists have entries.
        tvOverdue.setVisibility(View.GONE);
        tvReserve.setVisibility(View.GONE);

        adapter = new BookAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadRecord(idno);

    }

    private void onBackClick(View v) {
        finishActivity();
    }

    private void bindViews() {
        tvBorrowQuota = findViewById(R.id.tv_qt_bor);
        tvOverdue = findViewById(R.id.tv_overdue);
        tvReserve = findViewById(R.id.tv_reserve);
        tvReading = findViewById(R.id.tv_reading);
        tvHistory = findViewById(R.id.tv_history);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupTabs() {
        // One listener serves all four tabs. It first resets every tab to its unselected colour
        // and drawable, then switches on the clicked view's id to restyle that tab and show its
        // list. This keeps exactly one tab highlighted.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvOverdue.setTextColor(Color.parseColor("#de6935"));
                tvOverdue.setBackgroundResource(R.drawable.pub_red_stroke5);
                tvReserve.setTextColor(Color.parseColor("#1c8faa"));
                tvReserve.setBackgroundResource(R.drawable.pub_green_stroke6);
                tvReading.setTextColor(Color.parseColor("#1c8faa"));
                tvReading.setBackgroundResource(R.drawable.pub_green_stroke6);
                tvHistory.setTextColor(Color.parseColor("#1c8faa"));
                tvHistory.setBackgroundResource(R.drawable.pub_green_stroke6);

                // Any view id not listed here leaves every tab in the unselected style and keeps
                // the adapter's current data.
                switch (v.getId()) {
                    case R.id.tv_overdue:
                        adapter.setData(overdueList);
                        tvOverdue.setTextColor(Color.WHITE);
                        tvOverdue.setBackgroundResource(R.drawable.pub_red_stroke6);
                        break;
                    case R.id.tv_reserve:
                        adapter.setData(reserveList);
                        tvReserve.setTextColor(Color.WHITE);
                        tvReserve.setBackgroundResource(R.drawable.pub_green_stroke7);
                        break;
                    case R.id.tv_reading:
                        adapter.setData(readingList);
                        tvReading.setTextColor(Color.WHITE);
                        tvReading.setBackgroundResource(R.drawable.pub_green_stroke7);
                        break;
                    case R.id.tv_history:
                        adapter.setData(historyList);
                        tvHistory.setTextColor(Color.WHITE);
                        tvHistory.setBackgroundResource(R.drawable.pub_green_stroke7);
                        break;
                }
            }
        };
        tvOverdue.setOnClickListener(listener);
        tvReserve.setOnClickListener(listener);
        tvReading.setOnClickListener(listener);
        tvHistory.setOnClickListener(listener);
    }

    private void setupNavBar(String title) {
        NavigationBar nav = NavigationBar.createDefault();
        View.OnClickListener leftButtonAction = v -> onBackClick(v);

        int imgIcon = R.drawable.icon_chevron_left;
        nav.addLeftView(NavigationBar.createImageView(this, imgIcon, null, null, Color.WHITE, leftButtonAction));
        nav.setTitleText(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
        // Adds the bar the first time and replaces it afterwards, so the container never holds
        // more than one bar.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTx.add(R.id.modeltopLayout, nav);
            fragmentTx.commit();
        } else {
            fragmentTx.replace(R.id.modeltopLayout, nav);
            fragmentTx.commit();
        }
    }

    private void showAlert(String errorTitle, String errorMessage) {
        new AlertDialog.Builder(this)
                .setTitle(errorTitle)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Builds the request body: the service path, the school number from the user profile, and the
     * target ID. If building the JSON fails, the stack trace is printed and the request is still
     * sent with whatever fields were set. The "getRecord" tag is how onApiSuccess recognises the
     * reply.
     */
    private void loadRecord(String idno) {
        JSONObject in = new JSONObject();    // request json
        try {
            in.put("path", "oauth_data/service/web-library/record/select");
            in.put("schno", userProfile.getSchoolNo());
            in.put("idno", idno);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest(this).request(
                "getRecord",
                session.getTargetUrlBase(),
                in,
                session.getAccessToken()
        );
    }

    @Override
    public void onApiSuccess(JSONArray obj, String method, JSONObject para) {

        AppLog.log(simpleName, "ApiName = " + method + ", para = " + obj + ", extra = " + para);

        switch (method) {
            case "getRecord":
                // Only the first row of the reply is read. It holds all four lists as named
                // arrays, and any missing array becomes empty.
                if (obj.length() > 0) {
                    JSONObject row = obj.optJSONObject(0);
                    readingList = arrayOrEmpty(row.optJSONArray("reading"));
                    historyList = arrayOrEmpty(row.optJSONArray("history"));
                    overdueList = arrayOrEmpty(row.optJSONArray("overdue"));
                    reserveList = arrayOrEmpty(row.optJSONArray("reserve"));
                }

                if (overdueList.length() > 0) {
                    tvOverdue.setVisibility(View.VISIBLE);
                } else {
                    tvOverdue.setVisibility(View.GONE);
                }
                if (reserveList.length() > 0) {
                    tvReserve.setVisibility(View.VISIBLE);
                } else {
                    tvReserve.setVisibility(View.GONE);
                }

                tvOverdue.setText("已逾期" + overdueList.length());
                tvReserve.setText("預約中" + reserveList.length());
                tvReading.setText("借閱中" + readingList.length());
                tvHistory.setText("借閱紀錄" + historyList.length());

                // Picks the default tab by priority: overdue if it has entries, else reserve, else
                // reading. History is never selected automatically. callOnClick runs the shared
                // listener, so styling and adapter data change together.
                if (tvOverdue.getVisibility() == View.VISIBLE) {
                    tvOverdue.callOnClick();
                } else if (tvReserve.getVisibility() == View.VISIBLE) {
                    tvReserve.callOnClick();
                } else {
                    tvReading.callOnClick();
                }


                // The quota comes from the extra object, not the row array. A blank value counts
                // as 0. Example: qt_bor "5" with 2 books being read gives remain 3. A blank quota
                // with 2 books gives -2.
                String qt_bor = para.optString("qt_bor");
                qt_bor = StringUtil.isBlank(qt_bor) ? "0" : qt_bor;
                int remain = Integer.parseInt(qt_bor) - readingList.length();
                tvBorrowQuota.setText(String.format("還可借%s本", remain));

                break;
        }
    }

    @Override
    public void onApiError(JSONObject obj, String method) {
        // Dismisses the progress dialog, then shows only the text after the first colon of the
        // message. For example, "E01:Not found" becomes "Not found". With no colon, indexOf
        // returns -1, so the whole message is kept.
        try {
            progressDialog.dismiss();
            String errMsg = obj.has("message") ? obj.getString("message") : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            showAlert(getString(R.string.error), errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_rec);
        // Registers this screen with the global config's activity tracking before setup begins.
        GlobalConfig.getInstance().addActivity(this);
        setUp();
    }

    /**
     * Shows book entries from one JSONArray. Each row's cover and details are drawn by
     * AppConfig.loadBookCover, and tapping a row opens a dialog with a larger rendering of the
     * same entry.
     */
    public class BookAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private JSONArray data = new JSONArray();
        /**
         * Dimension margin, converted to int, used as left, top and right padding of each row.
         */
        private int padding = 0;

        public BookAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            padding = (int) context.getResources().getDimension(R.dimen.margin);
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray data) {
            // Keeps a reference to the given array rather than a copy, then rebinds every row.
            // Switching tabs is just a call to this method with another list.
            this.data = data;
            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BookViewHolder view = (BookViewHolder) holder;

            // The memo box is styled on every bind, so recycled rows always get the same look.
            ViewStyler.from(LibRecActivity.this)
                    .backgroundColor("#EEEEEE")
                    .cornerRadius(5.0F)
                    .padding(halfMargin, halfMargin, halfMargin, halfMargin)
                    .into(view.memoLayout);

            JSONObject item = data.optJSONObject(position);
            // Row rendering uses mode 3, while the dialog below uses mode 4 on a fresh item_book
            // view. The listener is set again on each bind, so it always captures the item at the
            // current position.
            AppConfig.loadBookCover(LibRecActivity.this, view.layout, item, 3, item.optString("hot_year"), false);
            view.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a new dialog on each tap, with its own inflated item_book view. The
                    // section-number label is hidden, and the close card dismisses the dialog.
                    // Because the dialog is cancelable, tapping outside also closes it.
                    View view1 = LayoutInflater.from(LibRecActivity.this).inflate(R.layout.dialog_lib, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LibRecActivity.this);
                    builder.setCancelable(true);
                    builder.setView(view1);
                    final AlertDialog dialog = builder.create();
                    AlleTextView tv_title = view1.findViewById(R.id.tv_title);
                    AlleTextView tv_sr = view1.findViewById(R.id.tv_sr);
                    LinearLayout linear_book = view1.findViewById(R.id.linear_book);
                    CardView card_close = view1.findViewById(R.id.card_close);
                    tv_title.setText("書籍介紹");
                    tv_sr.setVisibility(View.GONE);
                    View bookView = inflater.inflate(R.layout.item_book, null);
                    LinearLayout linear_memo = bookView.findViewById(R.id.linear_memo);
                    ViewStyler.from(LibRecActivity.this)
                            .backgroundColor("#EEEEEE")
                            .cornerRadius(5.0F)
                            .padding(halfMargin, halfMargin, halfMargin, halfMargin)
                            .into(linear_memo);

                    AppConfig.loadBookCover(LibRecActivity.this, bookView, item, 4, item.optString("hot_year"), false);
                    linear_book.addView(bookView);
                    card_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BookViewHolder(inflater.inflate(R.layout.item_book, parent, false));
        }

        class BookViewHolder extends RecyclerView.ViewHolder {

            LinearLayout memoLayout;
            LinearLayout layout;

            BookViewHolder(@NonNull View itemView) {
                super(itemView);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                layout = itemView.findViewById(R.id.layout);
                // Bottom padding is 0, so stacked rows are spaced only by their top padding.
                layout.setPadding(padding, padding, padding, 0);
            }
        }
    }
}
