/*
 * Shows popular library books by year, with a row of year tags above a RecyclerView list. onCreate
 * sets the layout and calls initialize, which binds the views, adds the navigation bar, attaches a
 * BookAdapter and builds one tag per entry in AppConfig.yearList. Building the tags ends by
 * loading the year from the intent's "hot_year" extra. A tag click goes through selectTag to
 * loadBooks, which recolours the tags, hands that year's JSON books from AppConfig.hotBooksByYear
 * to the adapter and scrolls to the book matching the "no_isbn" extra. Tapping a row opens a
 * dialog that shows the same book again.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import config.AppConfig;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;
import account.AccountManager;
import model.UserProfile;
import base.BaseActivity;
import app.util.ViewStyler;
import app.util.ViewUtils;

public class LibHotListActivity extends BaseActivity {
    private GlobalConfig sessionManager;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;

    private LayoutInflater inflater;
    float halfMargin;

    private LinearLayout tagLayout;
    private RecyclerView recyclerView;
    private BookAdapter adapter;
    /**
     * Maps each year key to its tag view. buildTagButtons fills it and loadBooks reads it, so
     * loadBooks must not run before the tags exist, or get returns null and the colour calls
     * throw.
     */
    private final HashMap tagViews = new HashMap();

    private void closeActivity() {
        this.finish();
    }

    /**
     * Entry point for the tag click listeners; it only forwards the year to loadBooks.
     */
    static void selectTag(LibHotListActivity activity, String year) {
        activity.loadBooks(year);
    }

    private void loadBooks(String year) {
        // Highlight the selected year's tag and reset the others
        for (String key : (List<String>) AppConfig.yearList) {
            AlleTextView tv = (AlleTextView) tagViews.get(key);
            // year must be non-null because equals is called on it; on the first call it comes
            // straight from the "hot_year" intent extra.
            if (year.equals(key)) {
                // -1 is the packed ARGB int 0xFFFFFFFF, white text on the selected tag's
                // background.
                tv.setTextColor(-1);
                tv.setBackgroundResource(R.drawable.pub_green_stroke7);
            } else {
                tv.setTextColor(Color.parseColor("#1c8faa"));
                tv.setBackgroundResource(R.drawable.pub_green_stroke6);
            }
        }

        List books = new ArrayList<>();
        JSONArray jsonArray = (JSONArray) AppConfig.hotBooksByYear.get(year);
        int scrollIdx = 0;

        // requireNonNull makes a year with no stored array fail at once with NullPointerException;
        // it is re-evaluated in the loop condition on every pass.
        for (int i = 0; i < Objects.requireNonNull(jsonArray).length(); ++i) {
            JSONObject jo = jsonArray.optJSONObject(i);
            try {
                // Writes hot_year into the stored JSON object itself, keeping an existing value or
                // else the selected year, so the adapter can read it with optString("hot_year")
                // later.
                jo.put("hot_year", jo.optString("hot_year", year));
            } catch (JSONException ignored) {
            }
            String isbn = jo.optString("no_isbn");
            books.add(jo);
            // Remember the position of the book passed in by ISBN
            if (!StringUtil.isBlank(isbn) && this.getIntent().getStringExtra("no_isbn").equals(isbn)) {
                scrollIdx = i;
            }
        }

        // Replaces the adapter's list and triggers a full refresh before the scroll is requested.
        this.adapter.setBooks(books);
        this.recyclerView.smoothScrollToPosition(scrollIdx);
    }

    private void initialize() {
        this.sessionManager = GlobalConfig.getInstance();
        this.userProfile = AccountManager.getInstance(this).getUserProfile();
        this.progressDialog = new ProgressDialog(this);
        this.inflater = LayoutInflater.from(this);
        // Half margin converted from pixels to dp; the adapter passes it to ViewStyler as padding
        // for each memo block.
        this.halfMargin = ViewUtils.pxToDp(this.getResources().getDimension(R.dimen.margin_half), this);
        // Order matters: the views must be bound before the adapter is attached, and the adapter
        // must exist before buildTagButtons, whose last step calls loadBooks and uses the adapter.
        this.bindViews();
        this.setupToolbar();
        this.adapter = new BookAdapter(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
        this.buildTagButtons();
    }

    private void onBackClick(View v) {
        this.closeActivity();
    }

    private void bindViews() {
        this.tagLayout = findViewById(R.id.linear_tag);
        this.recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupToolbar() {
        NavigationBar navBar = NavigationBar.createDefault();
        navBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, item -> {
            this.onBackClick(item);
        }));

        navBar.setTitleText("熱門書籍列表");

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the bar when the container is empty and otherwise replaces the current fragment, so
        // the container never holds two bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navBar);
            ft.commit();
        }
    }

    private void buildTagButtons() {
        int margin = (int) this.getResources().getDimension(R.dimen.margin_half);
        // One LayoutParams instance is shared by every tag; -1 is MATCH_PARENT. Vertical margins
        // are twice the horizontal ones, e.g. margin 8px gives 8px left and right, 16px top and
        // bottom.
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
        lp.setMargins(margin, 2 * margin, margin, 2 * margin);

        // Walks the same list, in the same order, that loadBooks later uses for highlighting.
        for (String year : (List<String>) AppConfig.yearList) {
            final AlleTextView tv = new AlleTextView(this);
            tv.setText(AppConfig.yearLabel(year));
            tv.setTextColor(Color.parseColor("#1c8faa"));
            tv.setBackgroundResource(R.drawable.pub_green_stroke6);
            tv.setLayoutParams(lp);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LibHotListActivity.selectTag(LibHotListActivity.this, year);
                }
            });

            this.tagLayout.addView(tv);
            this.tagViews.put(year, tv);
        }

        // Shows the year passed in the intent as the initial selection.
        this.loadBooks(this.getIntent().getStringExtra("hot_year"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lib_hot_list);
        // Registers this activity with the shared GlobalConfig before the views are built.
        GlobalConfig.getInstance().addActivity(this);
        this.initialize();
    }

    /**
     * Shows one book per row. The list is replaced wholesale through setBooks, and each row also
     * opens a detail dialog.
     */
    public class BookAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List books = new ArrayList();
        private int margin = 0;

        @Override
        public int getItemCount() {
            return books.size();
        }

        public void setBooks(List books) {
            this.books = books;
            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookAdapter.BookViewHolder vHolder = (BookAdapter.BookViewHolder) holder;
            // The memo style is applied on every bind, so recycled rows always get the same
            // background, corner radius and padding.
            ViewStyler.of(LibHotListActivity.this).background("#EEEEEE").cornerRadius(5.0F).padding(
                    halfMargin, halfMargin, halfMargin, halfMargin
            ).into(vHolder.memoLayout);

            final JSONObject book = (JSONObject) books.get(position);
            // Row binding passes mode value 1, while the dialog passes 2 for the same book object.
            AppConfig.bindBookView(LibHotListActivity.this, vHolder.layout, book, 1, book.optString("hot_year"), false);
            vHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog content is inflated fresh on every tap with no parent, so nothing
                    // is reused between dialogs.
                    View dialogView = LayoutInflater.from(LibHotListActivity.this).inflate(R.layout.dialog_lib, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LibHotListActivity.this);
                    builder.setCancelable(true);
                    builder.setView(dialogView);
                    final AlertDialog adb = builder.create();
                    TextView tvTitle = dialogView.findViewById(R.id.tv_title);
                    View tvSr = dialogView.findViewById(R.id.tv_sr);
                    ViewGroup linearBook = dialogView.findViewById(R.id.linear_book);
                    View card = dialogView.findViewById(R.id.card_close);
                    tvTitle.setText("書籍介紹");
                    // The tv_sr element of the shared dialog layout is hidden here.
                    tvSr.setVisibility(View.GONE);
                    View bookView = BookAdapter.this.inflater.inflate(R.layout.item_book, null);
                    LinearLayout memo = bookView.findViewById(R.id.linear_memo);
                    ViewStyler.of(LibHotListActivity.this).background("#EEEEEE").cornerRadius(5.0F).padding(
                            halfMargin, halfMargin, halfMargin, halfMargin).into(memo);
                    AppConfig.bindBookView(LibHotListActivity.this, bookView, book, 2, book.optString("hot_year"), false);
                    linearBook.addView(bookView);
                    // The close card dismisses the dialog; setCancelable(true) also allows the
                    // back key to close it.
                    card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adb.dismiss();
                        }
                    });
                    adb.show();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // without adding the view; RecyclerView adds it itself.
            View view = this.inflater.inflate(R.layout.item_book, parent, false);
            view.setElevation(2F);
            return new BookAdapter.BookViewHolder(view);
        }

        public BookAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // Full margin, used only as the row padding in BookViewHolder.
            this.margin = (int) context.getResources().getDimension(R.dimen.margin);
        }

        class BookViewHolder extends RecyclerView.ViewHolder {
            LinearLayout memoLayout;
            LinearLayout layout;

            BookViewHolder(View itemView) {
                super(itemView);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                layout = itemView.findViewById(R.id.layout);
                // Pads the row's left, top and right sides by the adapter margin and leaves the
                // bottom at zero.
                this.layout.setPadding(BookAdapter.this.margin, BookAdapter.this.margin, BookAdapter.this.margin, 0);
            }
        }
    }
}
