/*
 * Searches the library collection by keyword and lists the matching books. The text box and a
 * search icon drive each search. The icon's tag holds "0" while idle and "1" once a search has
 * run, and in state "1" the same icon clears the results instead of searching. searchBooks sends a
 * POST whose returned records are adjusted and handed to an AlbumAdapter, and bindBookItem binds
 * each row. Tapping a row opens the same record in a dialog through showBookIntro.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import config.AppConfig;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class LibCollectionSearchActivity extends BaseActivity {

    private AppSettings session;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;
    private LinearLayout searchLayout;
    private LinearLayout resultLayout;
    private EditText searchInput;
    private ImageView searchIcon;
    private AlleTextView resultCountView;
    private RecyclerView resultRecycler;
    private AlbumAdapter bookAdapter;
    private final String tag="LibCollectionSearchActivity";
    /**
     * Records from the latest non-empty search; cleared and refilled on each such response and
     * passed whole to the adapter.
     */
    private ArrayList books=new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_collection_search);
        session=AppSettings.getInstance();
        userProfile = AccountManager.getInstance(this).getProfile();
        progressDialog=new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        // bindViews must run before styleCards, because styleCards styles the layouts that
        // bindViews looks up and they are null until then.
        bindViews();
        styleCards();
        setupNavigationBar();
    }

    private void bindViews() {
        searchLayout = findViewById(R.id.linear_search);
        resultLayout = findViewById(R.id.linear_search_result);
        searchInput = findViewById(R.id.et_search);
        searchIcon = findViewById(R.id.img_search);
        resultCountView = findViewById(R.id.tv_result_count);
        resultRecycler = findViewById(R.id.recycler_result);

        // Each adapter row is bound through bindBookItem, which receives the row's holder, its
        // JSON record and its position.
        bookAdapter= new AlbumAdapter(this, R.layout.item_book, (itemViewHolder, jsonObject, position) -> {
            bindBookItem(itemViewHolder,jsonObject,position);
        });
        resultRecycler.setLayoutManager(new LinearLayoutManager(this));
        resultRecycler.setAdapter(bookAdapter);

        searchIcon.setOnClickListener(this::onSearchClick);
        searchInput.setOnEditorActionListener(this::onSearchEditorAction);
        searchInput.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Any edit returns the icon to its search look and tag "0", so after the text changes
            // a tap searches again rather than clearing.
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                searchIcon.setTag("0");
                searchIcon.setImageResource(R.drawable.icon_search1);
                searchIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#007BA1")));
            }

            public void afterTextChanged(Editable arg0) {

            }
        });
    }

    /**
     * Handles the icon tap in two modes chosen by its tag; the keyboard is hidden first in either
     * mode, and taps the session reports as rapid are dropped.
     */
    private void onSearchClick(View v){
        if(session.isRapidClick()){
            return;
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }

        // Tag "1" means results are showing: reset the icon, hide the results and empty the box.
        // The setText call also fires onTextChanged, which sets the same idle state again.
        if("1".equals(searchIcon.getTag())){
            searchIcon.setTag("0");
            searchIcon.setImageResource(R.drawable.icon_search1);
            searchIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#007BA1")));
            resultLayout.setVisibility(View.GONE);
            searchInput.setText("");
            return;
        }
        String keyword = searchInput.getText().toString();

        // Blank or whitespace-only input is ignored and the icon stays in search mode.
        if ( StringUtil.isBlank(keyword) ) {
            return;
        }
        // The icon switches to clear mode before the request is sent, so it shows the grey cross
        // tinted red even if the search finds nothing or fails.
        searchIcon.setTag("1");
        searchIcon.setImageResource(R.drawable.icon_x_grey);
        searchIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FF3B3B")));
        AppLog.d(tag,keyword);
        searchBooks(keyword);
    }

    /**
     * Maps the keyboard's search action onto the icon tap so both paths share onSearchClick,
     * including its clear mode. Pressing search twice without editing therefore runs the search
     * and then clears it. Other actions return false and are left to the default handling.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event){
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchIcon.performClick();
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
            return true;
        }
        return false;
    }

    private void onBackClick(View v){
        finishActivity();
    }

    /**
     * 顯示書籍資訊的Dialog
     * @param jsonObject
     */
    private void showBookIntro(LayoutInflater layoutInflater,float margin,JSONObject jsonObject,View v){
        // Builds a cancellable dialog from dialog_lib and places one freshly inflated item_book
        // view in it. That view's memo box is styled like a list row's, using the padding passed
        // in from bindBookItem, and the close card dismisses the dialog.
        View view= LayoutInflater.from(this).inflate(R.layout.dialog_lib,null);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog dialog=builder.create();

        //title
        AlleTextView tv_title=view.findViewById(R.id.tv_title);
        //sr
        View tv_sr=view.findViewById(R.id.tv_sr);
        //book
        LinearLayout linear_book=view.findViewById(R.id.linear_book);
        //close
        CardView card_close=view.findViewById(R.id.card_close);

        // The title is fixed to a book-introduction label, and the tv_sr view is hidden in this
        // dialog.
        tv_title.setText("書籍介紹");
        tv_sr.setVisibility(View.GONE);
        View item=layoutInflater.inflate(R.layout.item_book,null);
        LinearLayout linear_memo=item.findViewById(R.id.linear_memo);
        ViewStyler.with(this)
                .backgroundColor("#EEEEEE")
                .cornerRadius(5)
                .padding(margin, margin, margin, margin)
                .applyTo(linear_memo);
        // Bound through the same AppConfig.bindBookView as the list rows, with 6 instead of 5 as
        // the fourth argument.
        AppConfig.bindBookView(this,item,jsonObject,6,"",true);
        linear_book.addView(item);
        card_close.setOnClickListener(new CloseDialogListener(dialog));
        dialog.show();
    }

    /**
     * Dismisses the dialog it was built with; attached to the dialog's close card.
     */
    private class CloseDialogListener implements View.OnClickListener {

        private Dialog dialog;

        public CloseDialogListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /**
     * Gives the search bar and the result panel white rounded backgrounds.
     */
    private void styleCards(){
        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadius(30)
                .padding(8, 8, 12, 12)
                .applyTo(searchLayout);

        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadius(12)
                .applyTo(resultLayout);


    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();

        View.OnClickListener back = v -> onBackClick(v);

        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, back));
        navigationBar.setTitleText("館藏查詢");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment topFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        // The bar is added when the container is empty and replaces the existing fragment
        // otherwise, so a fragment restored after recreation does not end up with a second bar
        // beside it.
        if (topFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Binds one result row with margin padding on three sides and none at the bottom. The memo box
     * gets a grey rounded background padded by half a margin converted with ViewUtils.pxToDp. A
     * tap opens showBookIntro with the same record and padding.
     */
    private void bindBookItem(ItemViewHolder itemViewHolder, JSONObject jsonObject, int position){
        LayoutInflater inflater=LayoutInflater.from(this);
        LinearLayout item_linear=(LinearLayout) itemViewHolder.findView(R.id.layout);
        LinearLayout linear_memo=(LinearLayout) itemViewHolder.findView(R.id.linear_memo);
        int i=(int) getResources().getDimension(R.dimen.margin);
        item_linear.setPadding(i,i,i,0);
        float margin=ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_half),this);
        ViewStyler.with(this)
                .backgroundColor("#EEEEEE")
                .cornerRadius(5)
                .padding(margin, margin, margin, margin)
                .applyTo(linear_memo);
        AppConfig.bindBookView(this,item_linear,jsonObject,5,"",true);
        item_linear.setOnClickListener(e->{
            showBookIntro(inflater,margin,jsonObject,e);
        });
    }

    /**
     * The body carries the keyword only when it is non-blank, plus the collection service path,
     * flags asking for extra fields, and page 1 with 100 rows. A JSONException here is only
     * printed, and the request still goes out with whatever fields were put.
     */
    private void searchBooks(String keyword){
        JSONObject body=new JSONObject();
        try{
            if(!StringUtil.isBlank(keyword)){
                body.put("keyword",keyword);
            }
            body.put("path","web-national_lib/service/oauth_data/l_ambry/select");
            body.put("get_sr","1");
            body.put("get_rating","1");
            body.put("get_bonus","1");
            body.put("get_book_memo","1");
            body.put("page","1");
            body.put("rows","100");
        }catch (JSONException e){
            e.printStackTrace();
        }

        // The request goes to the app_path endpoint with the access token, while the body's path
        // field names the collection service.
        new ApiRequest(session.getTargetUrlBase(), "web-national_lib/service/oauth_data/app_path/select").withToken(session.getAccessToken()).withParams(body).execute("POST", new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                AppLog.d(tag,String.format("%s: extra = %s, results = %s", "searchBooks", extra, results));
                // The result panel is shown only when at least one record came back.
                resultLayout.setVisibility(results.length() > 0 ? View.VISIBLE : View.GONE);
                if(results.length()>0){
                    // books is cleared only here, so an empty response leaves the previous records
                    // in the list while the panel is hidden.
                    books.clear();
                    for (int i=0;i<results.length();i++){
                        JSONObject book = results.optJSONObject(i);
                        try{
                            // Each record gets bok_img copied to photo_path and memo copied to
                            // bk_memo. optString yields an empty string for a missing key, so both
                            // keys end up present.
                            String coverPath = book.optString("bok_img");
                            String memo = book.optString("memo");
                            book.put("photo_path",coverPath);
                            book.put("bk_memo",memo);
                        }catch (JSONException e){
                            throw new RuntimeException(e);
                        }
                        books.add(book);
                    }
                    // The count label uses the number of records kept; three results show a count
                    // of 3.
                    resultCountView.setText(String.format("搜尋共%s筆符合",books.size()));
                    bookAdapter.setItems(books);
                }else{
                    // No records: a notice dialog says no books were found, and the adapter keeps
                    // its earlier items.
                    new androidx.appcompat.app.AlertDialog.Builder(LibCollectionSearchActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("查無書籍")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
            }

            @Override
            public void onError(String error) {
                // On error the results are hidden and the error text is shown in a dialog, while
                // the icon stays in clear mode.
                AppLog.d(tag,String.format("%s: result = %s", "searchBooks", error));
                resultLayout.setVisibility(View.GONE);
                new androidx.appcompat.app.AlertDialog.Builder(LibCollectionSearchActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(error)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        });
    }

    private void finishActivity(){
        finish();
    }
}
