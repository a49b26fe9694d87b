/*
 * Lists library book fair events fetched from the server and opens a detail screen for the one
 * tapped. onCreate registers the activity with AppSettings and runs initialize, which binds views,
 * installs the navigation bar and adapter, then calls loadBookFairs. The request is sent under the
 * name "getBookFairList", and the activity receives the reply as its own ApiCallback. onApiSuccess
 * routes it by that name into BookFairAdapter, and onApiError shows the error in a dialog. Each
 * row passes its whole JSON record to LibFairDetailActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import config.AppConfig;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import util.DateUtil;

import callback.ApiCallback;

import network.ApiRequest;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class LibFairActivity extends BaseActivity implements ApiCallback {

    private AppSettings session;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;
    private LayoutInflater layoutInflater;
    /**
     * Short class name for logging: the text after the last dot of the full class name, e.g.
     * "LibFairActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView noDataView;
    private RecyclerView recyclerView;
    private BookFairAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_fair);

        AppSettings.getInstance().addActivity(this);
        initialize();
    }

    /**
     * recyclerView must be found before the layout manager and adapter are attached. The adapter
     * must exist before loadBookFairs starts a request whose success handler fills it.
     */
    private void initialize() {
        session = AppSettings.getInstance();
        userProfile = AccountManager.getInstance(this).getProfile();
        progressDialog = new ProgressDialog(this);
        layoutInflater = LayoutInflater.from(this);
        findViews();
        setupNavigationBar();
        adapter = new BookFairAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadBookFairs();
    }

    private void findViews() {
        noDataView = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();

        View.OnClickListener back = v -> onBackClick(v);

        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, back));
        navigationBar.setTitleText("書展活動");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment topFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        // The bar is added when the container is empty and replaces the existing fragment
        // otherwise, so a restored fragment is not left beside a new one.
        if (topFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onApiSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.d(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " +  extra);
        // Replies are matched by the name given to execute; only getBookFairList is handled, and
        // other names fall through.
        switch (apiName) {
            case "getBookFairList":
                // An empty list leaves noDataView as the layout set it and the adapter untouched.
                if (para.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                    adapter.setBooks(para);
                }
                break;
        }
    }

    @Override
    public void onApiError(JSONObject para, String apiName) {
        // Reads the server's message or falls back to a local string, then keeps only the text
        // after the first colon. "Error: expired" becomes " expired", while a message without a
        // colon stays whole because indexOf returns -1 and -1 + 1 is 0. Any exception is printed
        // and no dialog is shown.
        try {
            progressDialog.dismiss();
            String message = "";
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            message = message.substring(message.indexOf(":") + 1);

            showAlert(getString(R.string.error), message);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Asks for fairs of every status in the range 0 to 100, with the service path and method name
     * in the body; a JSONException is only printed.
     */
    protected void loadBookFairs() {
        JSONObject params = new JSONObject();
        try {
            params.put("path", "web-national_lib/service/oauth_data/l_box/select");
            params.put("method", "getBookFairList");
            params.put("fairStatus", "all");
            params.put("start_num", 0);
            params.put("end_num", 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).execute("getBookFairList", session.getTargetUrlBase(), params, session.getAccessToken());
    }



    /**
     * Adapter over a JSONArray of fair records; setBooks swaps the whole array and redraws every
     * row.
     */
    public class BookFairAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final int margin;
        private JSONArray books = new JSONArray();

        public BookFairAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            margin = (int) context.getResources().getDimension(R.dimen.margin);
        }

        public void setBooks(JSONArray books) {
            this.books = books;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return books.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Fields are read with opt methods, so missing keys give empty text, or 0 for
            // booksize.
            BookFairViewHolder viewHolder = (BookFairViewHolder) holder;
            JSONObject book = books.optJSONObject(position);
            String boxName = book.optString("box_name");
            String dateBgn = book.optString("date_bgn");
            String dateEnd = book.optString("date_end");
            String boxDesc = book.optString("box_desc");
            String bokOut = book.optString("bok_out");
            String tagName = book.optString("fair_keyword");
            String src = book.optString("fair_picurl");
            int booksize = book.optInt("booksize");
            String isbn = book.optString("no_isbn");

            // A non-blank fair_picurl is used as is when it starts with https and is otherwise
            // appended to AppConfig.imageBaseUrl. Without one, the cover is loaded by the record's
            // ISBN from a fixed external address, with a different placeholder.
            if (!StringUtil.isBlank(src)) {
                String target = src.startsWith("https") ? src : AppConfig.imageBaseUrl.concat(src);
                Glide.with(LibFairActivity.this).load(target).placeholder(R.drawable.icon_book_default).into(viewHolder.cover);
            } else {
                String s = "https://read.moe.edu.tw/central/isbnlib/bookpic/" + isbn + ".jpg";
                Glide.with(LibFairActivity.this).load(s).placeholder(R.drawable.icon_picture).into(viewHolder.cover);
            }

            // The title is the name followed by the book count, and both spans start at the end of
            // the name. For name "科普" and 12 books the text is "科普 12冊", and the green,
            // content-sized span covers characters 2 to 6.
            String combine = String.format("%s %s冊", boxName, booksize);
            SpannableString spannableString = new SpannableString(combine);

            ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#1e9b65"));
            spannableString.setSpan(color, boxName.length(), combine.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            int content = (int) getResources().getDimension(R.dimen.text_size_content);
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(content);
            spannableString.setSpan(sizeSpan, boxName.length(), combine.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            viewHolder.titleView.setText(spannableString);
            // Both dates go through DateUtil.formatDate with the same pattern and are joined with
            // a tilde.
            viewHolder.timeView.setText(String.format("%s ~ %s", DateUtil.formatDate(dateBgn, "YYY/MM/dd"), DateUtil.formatDate(dateEnd, "YYY/MM/dd")));
            viewHolder.contentView.setText(boxDesc);

            // outView is shown only when bok_out is exactly "1".
            if ("1".equals(bokOut)) {
                viewHolder.outView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.outView.setVisibility(View.GONE);
            }

            viewHolder.tagView.setText(tagName);

            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row starts LibFairDetailActivity with the record serialized as a
                    // string under the "object" extra.
                    Intent intent = new Intent(LibFairActivity.this, LibFairDetailActivity.class);
                    intent.putExtra("object", book.toString());
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against parent without attaching, so the layout parameters come from the
            // RecyclerView, which attaches the view itself.
            View view = inflater.inflate(R.layout.item_book2, parent, false);
            return new BookFairViewHolder(view);
        }

        /**
         * Looks up the row's views once when the holder is created, so each bind can reuse them.
         */
        class BookFairViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            ImageView cover;
            AlleTextView titleView, timeView, contentView, outView, tagView;

            BookFairViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                cover = itemView.findViewById(R.id.img_book);
                titleView = itemView.findViewById(R.id.tv_title);
                timeView = itemView.findViewById(R.id.tv_time);
                contentView = itemView.findViewById(R.id.tv_content);
                outView = itemView.findViewById(R.id.tv_out);
                tagView = itemView.findViewById(R.id.tv_tag);
            }
        }
    }

    private void finishActivity(){
        finish();
    }

    /**
     * Back-arrow handler from the navigation bar; closes the screen.
     */
    private void onBackClick(View v) {
        finishActivity();
    }
}
