/*
 * Fetches store and tutorial data from the server each time the screen resumes, then fills it with
 * a county-specific tutorial text, two link buttons and a grid of convenience-store cards.
 * onCreate inflates the layout and runs init, which reads dimensions, draws the navigation bar,
 * binds views, styles them and wires the buttons. onResume then calls loadTutorials, whose reply
 * arrives through onApiSuccess or onApiError. bindTutorialData uses the first element of the
 * reply: it stores its links in fields the button listeners read at click time and redraws the
 * title with the county name. StoreAdapter turns that element's storelist into grid cells, each
 * with its own meal and video links.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import base.BaseActivity;

import app.util.ViewStyler;

/**
 * Implementing ApiCallback2 lets ApiRequest2 deliver replies to this activity, which tells
 * requests apart by the api name passed to sendRequest.
 */
public class LovemealVideoTutorial extends  BaseActivity implements ApiCallback2 {

    // ===================== 資料模型 =====================
    private ViewStyler styler;
    private GlobalConfig settings;
    private ProgressDialog progressDialog;
    private final String TAG = "LovemealVideoTutorial";

    // ===================== 數據變數 =====================
    private String county = "";
    /**
     * The three link fields stay empty until a reply is bound; while they are blank, the matching
     * buttons only show a toast.
     */
    private String ytLink = "";
    private String normalLink = "";
    private String tutorialLink = "";

    /**
     * These margins are package-private and are also read by StoreAdapter when it styles each grid
     * cell.
     */
    float marginNormal;
    float marginHalf;
    float marginQuarter;
    float marginPlusHalf;
    float marginDouble;

    // ===================== UI小地圖 =====================
    private LinearLayout tutorialLayout;
    private AlleTextView tvTutorial;
    private LinearLayout gotoVideoButton;
    private LinearLayout gotoTutorialButton;
    private AlleTextView tvVideoTitle;
    private AlleTextView tvTutorialTitle;
    private GridView gridView;
    private AlleTextView tvCustomService;
    private AlleTextView noDataView;


    // ===================== 關閉activity =====================
    private void closeScreen() {
        finish();
    }

    // ===================== 初始化 =====================
    private void init() {
        settings = GlobalConfig.getInstance();
        // One dialog is created here and reused by every loadTutorials call.
        progressDialog = new ProgressDialog(this);

        styler = ViewStyler.getInstance(this);
        marginNormal = styler.getDimen(R.dimen.margin);
        marginHalf = styler.getDimen(R.dimen.margin_half);
        marginQuarter = styler.getDimen(R.dimen.margin_quarter);
        marginPlusHalf = styler.getDimen(R.dimen.margin_plus_half);
        marginDouble = styler.getDimen(R.dimen.margin_double);

        // 各UI設定初始化
        setupNavigationBar();
        // bindViews must run before setupBackgrounds and setupClickListeners, because both
        // dereference the view fields it assigns.
        bindViews(); // 初始化所有layout
        setupBackgrounds();
        setupClickListeners();
    }

    // ==================== 按鈕事件 ====================
    private void onBackClicked(View v) {
        closeScreen();
    }

    // ===================== 背景設定 =====================
    private void setupBackgrounds() {
        // 教學Layout背景
        styler.newStyle()
                .solidColor("#ffffff") // 背景顏色
                .cornerRadius(marginNormal)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf) // padding
                .applyTo(tutorialLayout); // 定義UI

        styler.newStyle()
                .pressedColors("#fff6dd",  "#dfd6bd")  // 靜態背景, 壓下背景
                .cornerRadius(marginNormal)
                .padding(marginNormal, marginNormal, marginNormal, marginNormal)
                .applyTo(gotoVideoButton);

        // A transparent selector stops the grid from drawing its default highlight over the styled
        // store cards when a cell is touched.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    // ===================== 填值 =====================
    private void bindTutorialData(JSONArray data) {
        // An empty array leaves every view and link unchanged.
        if (data.length() == 0) {
            return;
        }

        // Only the first element is read; any later elements are ignored.
        JSONObject obj = data.optJSONObject(0);
        // optString returns an empty string for a missing key, so county may be empty and the
        // title falls back to the plain text.
        county = obj.optString("county");
        // Redraws the bar so the title now carries the county; setupNavigationBar replaces the bar
        // already in the container.
        setupNavigationBar();
        String memo = obj.optString("memo");
        String tel = obj.optString("tel");
        ytLink = obj.optString("yt_link");
        normalLink = obj.optString("normal_link");
        tutorialLink = obj.optString("tutorial_link");
        tvTutorial.setText(memo);
        // With county "A" the title reads "A餐食卷兌換教學手冊"; an empty county leaves just the fixed
        // text.
        tvTutorialTitle.setText(String.format("%s餐食卷兌換教學手冊", county));
        tvVideoTitle.setText(String.format("%s餐食券完整影音說明", county));
        tvCustomService.setText(String.format("若無法領餐，請與學校老師反映或來電客服\n%s為您查詢。", tel));

        // storelist is optional. When it is absent, the grid keeps whatever adapter it already
        // had, or none on the first load.
        JSONArray data2 = obj.optJSONArray("storelist");
        if (data2 != null) {
            List<JSONObject> storeList = new ArrayList<>();
            for (int j = 0; data2.length() > j; j++) {
                storeList.add(data2.optJSONObject(j));
            }
            StoreAdapter adapter = new StoreAdapter(this, storeList);
            gridView.setAdapter(adapter);
        }


    }

    // ===================== 綁定Views =====================
    private void bindViews() {
        tutorialLayout = findViewById(R.id.tutorialLayout);
        tvTutorial = findViewById(R.id.tv_tutorial);
        gotoVideoButton = findViewById(R.id.goto_video_btn);
        gotoTutorialButton = findViewById(R.id.goto_tutorial_btn);
        tvVideoTitle = findViewById(R.id.tv_video_title);
        tvTutorialTitle = findViewById(R.id.tv_tutorial_title);
        gridView = findViewById(R.id.gridView);
        tvCustomService = findViewById(R.id.tv_custom_service);
        noDataView = findViewById(R.id.nodata);
    }

    // ===================== 按鈕監聽事件 =====================
    private void setupClickListeners() {
        // The listeners read ytLink, normalLink and tutorialLink when tapped, not when set, so
        // they use whatever a later reply bound.
        gotoVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When settings reports a rapid click, the tap is dropped, so repeated taps do not
                // open several browser screens.
                if(settings.isRapidClick()){
                    return;
                }
                // jsoup's isBlank treats null, empty and whitespace-only strings alike, so a link
                // made of spaces counts as missing.
                if(!StringUtil.isBlank(ytLink)) {
                    // 觀看影片教學影片：ytLink > normalLink
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ytLink));
                    startActivity(intent);
                } else {
                    if(!StringUtil.isBlank(normalLink)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalLink));
                        startActivity(intent);
                    } else {
                        Toast.makeText(LovemealVideoTutorial.this, "影音連結異常", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        gotoTutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(settings.isRapidClick()){
                    return;
                }
                if(!StringUtil.isBlank(tutorialLink)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tutorialLink));
                    startActivity(intent);
                }
                else {
                    Toast.makeText(LovemealVideoTutorial.this, "教學連結異常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ===================== 畫標題 =====================
    private void setupNavigationBar() {
        // A new bar fragment is built on every call, with a back arrow that finishes the activity.
        NavigationBar bar = NavigationBar.createDefault();

        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left,
                null, null, -1, v -> onBackClicked(v)));

        // For county "A" the title is "A多元領餐方式"; a blank county gives "多元領餐方式".
        String title = !StringUtil.isBlank(county) ? county + "多元領餐方式" : "多元領餐方式";
        bar.setTitleText(title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();

        // The first call adds the bar and later calls replace it, so the container holds only one
        // bar. commitAllowingStateLoss lets the commit go through even after the activity state
        // has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            t.add(R.id.modeltopLayout, bar);
            t.commitAllowingStateLoss();
        } else {
            t.replace(R.id.modeltopLayout, bar);
            t.commitAllowingStateLoss();
        }
    }

    // ===================== API =====================
    private void loadTutorials() {
        // The check keeps an already visible dialog from being shown again when loads overlap.
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        ApiRequest2 req = new ApiRequest2(this);
        // This relative path is joined to the target base URL; the request sends an empty JSON
        // object as parameters.
        String apiUrl = "web-lovemeal/res/oauth_data/store/get_store_data";
        JSONObject para = new JSONObject();
        // "getCountryTutorial" comes back as apiName in both callbacks and selects the branch in
        // onApiSuccess.
        req.sendRequest("getCountryTutorial", settings.getTargetUrlBase(),
                apiUrl, para, settings.getAccessToken(), 0);
    }

    @Override
    public void onApiError(String apiName, String result, JSONObject error) {
        AppLog.d(TAG, "ApiName = " + apiName + " returnCode = " + result + " para = " + error);
        // The dialog is closed before any error is shown, so the alert is not hidden behind it.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // Uses the server's "message" field when it is present, otherwise the local
            // unknown-error string.
            String errMsg = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon: "E01: failed" becomes "
            // failed". With no colon, indexOf returns -1 and the whole string is kept.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any failure while building the alert, such as a JSONException from getString, is
            // only printed, and no dialog appears.
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String result, JSONObject error, JSONArray data) {
        AppLog.d(TAG, "ApiName = " + apiName + " returnCode = " + result + " para = " + data + " extra = " + error);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Only "getCountryTutorial" is handled; any other api name is logged and ignored.
        switch (apiName) {
            case "getCountryTutorial":
                // An empty reply shows the no-data view and leaves earlier content in place; a
                // non-empty one hides it and binds the data.
                if (data.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                    bindTutorialData(data);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
        }
    }

    //=============================== Life Cycle ===================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_video_tutorial);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume refreshes the data whenever the user returns, for example from a
        // browser opened by one of the buttons.
        loadTutorials();
    }

    /**
     * The adapter is a non-static inner class because it uses the activity's styler, margins,
     * settings and startActivity.
     */
    public class StoreAdapter extends BaseAdapter {

        private List<JSONObject> stores;
        private final LayoutInflater inflater;

        /**
         * The list is kept as passed, not copied, so each cell reads its entry by position at bind
         * time.
         */
        public StoreAdapter(Context context, List<JSONObject> storeList) {
            this.inflater = LayoutInflater.from(context);
            this.stores = storeList;
        }

        @Override
        public int getCount() {
            return stores.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject store = stores.get(position);
            ViewHolder holder;
            // Cells are inflated and styled only when no recycled view is given; a recycled view
            // gets back the holder stored in its tag, skipping lookups and restyling.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_lovemeal_video_tutorial_items, parent, false);
                holder.layout = convertView.findViewById(R.id.layout);
                holder.storeText = convertView.findViewById(R.id.storeText);
                holder.storePic = convertView.findViewById(R.id.storePic);
                holder.videoButton = convertView.findViewById(R.id.videoButton);
                holder.mealButton = convertView.findViewById(R.id.mealButton);
                holder.buttonView = convertView.findViewById(R.id.buttonView);

                styler.newStyle()
                        .solidColor("#ffffff")
                        .cornerRadius(marginNormal)
                        .applyTo(holder.layout);

                styler.newStyle()
                        .pressedColors("#446f9a", "#335e89")
                        .cornerRadii(0, 0, marginNormal, 0)
                        .applyTo(holder.mealButton);

                styler.newStyle()
                        .pressedColors("#53a2bf", "#4291ae")
                        .cornerRadii(0, 0, 0, marginNormal)
                        .applyTo(holder.videoButton);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 取出JSON資料
            String name = store.optString("name");
            String type = store.optString("type");
            String ytLink = store.optString("yt_link");
            String normalLink = store.optString("normal_link");
            String mealLink = store.optString("meal_link");

            // 畫文書和圖
            holder.storeText.setText(name);
            // Only the four listed types set an icon; any other type leaves the ImageView
            // unchanged.
            switch (type) {
                case "seven_eleven":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_seven_eleven);
                    break;
                case "family_mart":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_family_mart);
                    break;
                case "hi_life":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_hi_life);
                    break;
                case "ok_mart":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_ok_mart);
                    break;
                default:
                    break;
            }

            // 設定按鈕作用
            holder.mealButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(settings.isRapidClick()){
                        return;
                    }
                    if(!StringUtil.isBlank(mealLink)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mealLink));
                        startActivity(intent);
                    } else {
                        Toast.makeText(LovemealVideoTutorial.this, "套餐DM連結異常", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(settings.isRapidClick()){
                        return;
                    }
                    // Here ytLink and normalLink are the locals from this store's JSON, which
                    // shadow the activity fields, and they follow the same yt-then-normal order.
                    if(!StringUtil.isBlank(ytLink)) {
                        // 觀看影片教學影片：ytLink > normalLink
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ytLink));
                        startActivity(intent);
                    } else {
                        if(!StringUtil.isBlank(normalLink)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalLink));
                            startActivity(intent);
                        } else {
                            Toast.makeText(LovemealVideoTutorial.this, "影音連結異常", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });
            return convertView;
        }

        /**
         * The holder caches the cell's child views so getView does not call findViewById on every
         * bind.
         */
        class ViewHolder {
            LinearLayout layout;
            TextView storeText;
            ImageView storePic;
            LinearLayout videoButton;
            LinearLayout mealButton;
            LinearLayout buttonView;
        }
    }
}
