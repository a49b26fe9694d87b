/*
 * Shows class photo albums, and lets users of type "sch" narrow them by semester and class. For an
 * "sch" user, onViewCreated requests the semesters and selects the one matching the profile's
 * current semester. That selection requests the class list, whose first class is then selected and
 * requests the album table; its rows fill one two-column grid after a visibility filter. Any other
 * user type gets no filter bar or add button, and onResume fetches all albums at once, which
 * buildYearSections splits into one titled grid per school year. The selected semester and class,
 * both picker lists and one shared progress dialog are fields that persist across these
 * asynchronous callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemViewHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumPhotoListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import config.ApiUrls;

import app.util.ViewStyler;
import app.util.ViewUtils;
import app.util.AlertDialogBuilder;

import adapter.AlbumAdapter;
import util.DateUtil;

public class ClassAlbumMainFragment extends Fragment {

  /**
   * Keeps the simple class name as the log tag, the text after the last dot, so
   * "a.b.ClassAlbumMainFragment" becomes "ClassAlbumMainFragment".
   */
  private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

  private Context context;
  private GlobalConfig userSession;
  private UserProfile userProfile;

  private ViewStyler styler;

  /**
   * Dimension values read once in onViewCreated. marginHalf sets the gap above each year divider.
   * marginPlusHalf sets the space around year grids and the gap between the two grid columns.
   */
  private float marginQuarter;
  private float marginHalf;
  private float margin;
  private float marginPlusHalf;
  private float marginDouble;
  private float marginTriple;

  /**
   * Created lazily and reused by every request, so overlapping loads share one dialog and the
   * first callback to finish hides it.
   */
  private ProgressDialog progressDialog;

  // Semester Data
  private String selectedSemester = "";
  /**
   * Filled from the semester response. Each entry carries "k" as the id, "v" as the label, and a
   * "text" copy of "v" that the picked item is read from. It stays empty until a non-empty
   * response arrives.
   */
  private JSONArray semesterList = new JSONArray();

  // Class Data
  private String selectedClass = "";
  /**
   * Same shape as semesterList, but for the classes of the selected semester; it is emptied each
   * time classes are reloaded.
   */
  private JSONArray classList = new JSONArray();

  private LinearLayout filterLayout;
  private LinearLayout selectSemesterBtn;
  private LinearLayout selectClassBtn;
  private AlleTextView semesterText;
  private AlleTextView classText;
  private LinearLayout classAlbumContentLayout;
  private ImageView addBtn;

  private RecyclerView classAlbumListRecyclerView;
  private AlleTextView nodataLayout;

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them.
   */
  public ClassAlbumMainFragment() {
  }

  /**
   * No arguments bundle is set; all data is loaded from the network once the view exists.
   */
  public static ClassAlbumMainFragment newInstance() {
    ClassAlbumMainFragment fragment = new ClassAlbumMainFragment();
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_class_album_main, container, false);
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    AppLog.log(tag, "onAttach");

    // The context stored here is used later for dialogs, styled views and intents, so that code
    // assumes the fragment was attached first.
    this.userSession = GlobalConfig.getInstance();
    this.context = context;

  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);

    // The profile is read first because its user type decides visibility, whether loading starts
    // here, and what onResume loads.
    this.userProfile = AccountManager.getInstance().getUserProfile();

    styler = ViewStyler.with(context);

    marginQuarter = styler.getDimension(R.dimen.margin_quarter);
    marginHalf = styler.getDimension(R.dimen.margin_half);
    margin = styler.getDimension(R.dimen.margin);
    marginPlusHalf = styler.getDimension(R.dimen.margin_plus_half);
    marginDouble = styler.getDimension(R.dimen.margin_double);
    marginTriple = styler.getDimension(R.dimen.margin_triple);

    findViews(view);
    styleButtons();
    setClickListeners();

    // 設定下拉選單顯示狀態
    setFilterLayoutVisibility();

    // Only "sch" users start the semester, then class, then album chain here; the others get their
    // data from onResume.
    if ("sch".equals(userProfile.getUserType())) {

      loadSemesterList();
    }
  }

  @Override
  public void onResume() {
    AppLog.log(tag, "onResume");
    super.onResume();

    // onViewCreated runs before onResume, so userProfile is already set. On an "sch" user's first
    // resume both selections are still blank while the semester request is in flight, so
    // loadAlbumTable returns without sending anything. Later resumes, such as returning from the
    // editor, reload the current semester and class.
    if ("sch".equals(userProfile.getUserType())) {
      loadAlbumTable(selectedSemester, selectedClass);
    } else {
      loadAlbums();
    }
  }

  // =========================
  // 通用方法
  // =========================

  private void showProgress(String message) {
    // If the dialog is already showing, the new message is ignored and no second dialog opens.
    if (this.progressDialog == null) this.progressDialog = new ProgressDialog(context);
    if (!this.progressDialog.isShowing()) {
      this.progressDialog.setCancelable(false);
      this.progressDialog.setMessage(message);
      this.progressDialog.show();
    }
  }

  private void dismissProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  // =========================
  // findViews / set listener
  // =========================

  private void findViews(View layout) {
    filterLayout = layout.findViewById(R.id.filterLayout);
    selectSemesterBtn = layout.findViewById(R.id.selectSemesterBtn);
    selectClassBtn = layout.findViewById(R.id.selectClassBtn);
    semesterText = layout.findViewById(R.id.semesterText);
    classText = layout.findViewById(R.id.classText);
    classAlbumContentLayout = layout.findViewById(R.id.classAlbumContentLayout);
    addBtn = layout.findViewById(R.id.addBtn);
    classAlbumListRecyclerView = layout.findViewById(R.id.classAlbumListRecyclerView);
    nodataLayout = layout.findViewById(R.id.nodataLayout);
  }

  private void setClickListeners() {
    selectSemesterBtn.setOnClickListener(this::showSemesterPicker);
    selectClassBtn.setOnClickListener(this::showClassPicker);
    addBtn.setOnClickListener(this::openAlbumEditor);
  }

  // =========================
  // Style
  // =========================

  private void styleButtons() {
    // The two filter buttons share one white, bordered, pressable style; the add button gets its
    // own filled style.
    ViewStyler.with(context)
            .setBackgroundColors("#FFFFFF", "#E8E8E8")
            .setCornerRadius(6f)
            .setStroke(1, "#0DAFD7")
            .setPressedStroke(1, "#0DAFD7")
            .setPadding(10f)
            .applyToAll(new View[]{selectSemesterBtn, selectClassBtn});

    ViewStyler.with(context)
            .setShape(1)
            .setBackgroundColors("#007BA1", "#005B81")
            .setPadding(16)
            .applyTo(addBtn);
  }

  // =========================
  // Layout visibility
  // =========================

  private void setFilterLayoutVisibility() {

    // Only the "sch" user type sees the filters and the create button; any other value, including
    // null, hides both.
    String cat = userProfile.getUserType();

    if ("sch".equals(cat)) {
      filterLayout.setVisibility(View.VISIBLE);
      addBtn.setVisibility(View.VISIBLE);
    } else {
      filterLayout.setVisibility(View.GONE);
      addBtn.setVisibility(View.GONE);
    }
  }

  // =========================
  // Semester (album001)
  // =========================

  private void loadSemesterList() {

    try {

      // Clearing the list and selection first means a failed or empty response leaves the picker
      // empty and no semester chosen, so no table request follows.
      semesterList = new JSONArray();
      selectedSemester = "";

      showProgress(getString(R.string.loading));

      JSONObject data = new JSONObject();

      String url = String.format("%s/album001_01/r/form1_body1_seyear", ApiUrls.getApiPrefix());

      new ApiRequest(userSession.getTargetUrlBase(), url)
              .setParams(data)
              .setToken(userSession.getAccessToken())
              .send("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray results, JSONObject response) {

                  AppLog.log("API_SUCCESS", "form1_body1_seyear = " + results.toString());

                  // Parsing runs inside try/finally so the progress dialog is hidden even when
                  // handling the results throws.
                  try {

                    handleSemesterResponse(results);

                  } catch (Exception e) {
                    e.printStackTrace();
                  } finally {
                    dismissProgressDialog();
                  }
                }

                @Override
                public void onFailure(String response) {
                  AppLog.log("API_FAIL", "form1_body1_seyear = " + response);
                  dismissProgressDialog();
                }
              });

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** 挑選學年 */
  private void showSemesterPicker(View v) {

    // Returns early when the session reports a rapid click, so a double tap opens only one picker.
    if (userSession.isRapidClick()) return;

    // The picker shows semesterList as it is at tap time; before the response arrives it is an
    // empty list.
    AlertDialogBuilder.with(context)
            .setTitle("請選擇學年期")
            .setCancelable(false)
            .setItems(semesterList,
                    (dialog, which, item) -> onSemesterPicked(dialog, which, item))
            .showList();
  }

  /** 挑選學年事件 */
  private void onSemesterPicked(DialogInterface dialog, int which, JSONObject pickedData) {

    // "k" becomes seyear in later requests; "text" is the label that handleSemesterResponse copied
    // from "v".
    String semesterID = pickedData.optString("k");
    String semesterName = pickedData.optString("text");

    selectedSemester = semesterID;
    semesterText.setText(semesterName);

    // Changing the semester always reloads the classes, which resets the selected class and then
    // auto-selects the first one.
    loadClassList();
  }

  /** 解析 form1_body1_seyear 結果 */
  private void handleSemesterResponse(JSONArray results) {

    try {

      if (results != null && results.length() > 0) {

        for (int i = 0; i < results.length(); i++) {

          JSONObject data = results.optJSONObject(i);
          String k = data.optString("k");
          String v = data.optString("v");

          // The "text" field is added to each response object in place, and those same objects are
          // then kept as semesterList.
          data.put("text", v);

          // Only an entry whose "k" equals the profile's current semester is selected and triggers
          // the class request. If none matches, selectedSemester stays blank and nothing further
          // loads until the user picks one.
          String semester = userProfile.getCurrentSemester();
          if (semester.equals(k)) {
            selectedSemester = k;
            semesterText.setText(v);

            loadClassList();
          }
        }
        semesterList = results;

        AppLog.log(tag, "semesterList = " + semesterList);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // =========================
  // Class (album002)
  // =========================

  private void loadClassList() {

    try {

      // Resetting selectedClass means an empty or failed class response leaves no class chosen, so
      // loadAlbumTable will not send a request.
      classList = new JSONArray();
      selectedClass = "";

      showProgress(getString(R.string.loading));

      JSONObject data = new JSONObject();
      // Classes are requested for the semester set by handleSemesterResponse or onSemesterPicked.
      data.put("seyear", selectedSemester);

      String url = String.format("%s/album002_01/r/form1_body1_clsno", ApiUrls.getApiPrefix());

      new ApiRequest(userSession.getTargetUrlBase(), url)
              .setParams(data)
              .setToken(userSession.getAccessToken())
              .send("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray results, JSONObject response) {

                  AppLog.log("API_SUCCESS", "form1_body1_clsno = " + results.toString());

                  try {

                    handleClassListResponse(results);

                  } catch (Exception e) {
                    e.printStackTrace();
                  } finally {
                    dismissProgressDialog();
                  }
                }

                @Override
                public void onFailure(String response) {
                  AppLog.log("API_FAIL", "form1_body1_clsno = " + response);
                  dismissProgressDialog();
                }
              });

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** 挑選班級 */
  private void showClassPicker(View v) {

    // Same rapid-click guard as the semester picker.
    if (userSession.isRapidClick()) return;

    AlertDialogBuilder.with(context)
            .setTitle("請選擇班級")
            .setCancelable(false)
            .setItems(classList,
                    (dialog, which, item) -> onClassPicked(dialog, which, item))
            .showList();
  }

  /** 挑選班級事件 */
  private void onClassPicked(DialogInterface dialog, int which, JSONObject pickedData) {

    // Picking a class reloads the album grid for the current semester combined with that class.
    String classID = pickedData.optString("k");
    String className = pickedData.optString("text");

    selectedClass = classID;
    classText.setText(className);

    loadAlbumTable(selectedSemester, selectedClass);
  }

  private void handleClassListResponse(JSONArray results) {

    try {

      if (results != null && results.length() > 0) {

        for (int i = 0; i < results.length(); i++) {

          JSONObject data = results.optJSONObject(i);

          String k = data.optString("k");
          String v = data.optString("v");

          data.put("text", v);

          // The first class returned becomes the default. For results [{k:"A",v:"Class
          // A"},{k:"B",v:"Class B"}], class A is selected and its albums requested during the
          // loop, before classList is assigned.
          if (i == 0) {

            selectedClass = k;
            classText.setText(v);

            loadAlbumTable(selectedSemester, selectedClass);
          }
        }

        classList = results;
        AppLog.log(tag, "classList = " + classList);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Used for non-"sch" users. Fetches albums with no query filter and the sort string
   * "creTime,desc", then hands them to buildYearSections.
   */
  private void loadAlbums() {
    try {
      showProgress(getString(R.string.loading));

      JSONObject queryObj = new JSONObject();

      String url = String.format("%s/album901/r/api9", ApiUrls.getApiPrefix());

      new ApiRequest(userSession.getTargetUrlBase(), url)
              .setParams(queryObj)
              .setPaging(0, 0, "creTime,desc")
              .setToken(userSession.getAccessToken())
              .send("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject response) {

                  AppLog.log("API_SUCCESS", "api9 = " + result.toString());

                  try {
                    buildYearSections(result);
                  } catch (Exception e) {
                    e.printStackTrace();
                  } finally {
                    dismissProgressDialog();
                  }
                }

                @Override
                public void onFailure(String errorMsg) {
                  AppLog.log("API_FAIL", "api9 = " + errorMsg);
                  dismissProgressDialog();
                  // A fragment detached meanwhile (the screen was left) shows no error: its
                  // getString would throw.
                  if (!isAdded()) return;

                  AlertDialogBuilder.with(context)
                          .setTitle(getString(R.string.error))
                          .setMessage(errorMsg)
                          .show();
                }
              });

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void buildYearSections(JSONArray album) {
    try {

      // Clears earlier sections so every reload rebuilds the whole list.
      classAlbumContentLayout.removeAllViews();

      // A seyear starts a new section only the first time it is seen, and every album joins the
      // section created most recently. For years [112, 112, 111] this gives a 112 grid with two
      // albums and a 111 grid with one.
      Set<String> yearSet = new HashSet<>();

      RecyclerView currentRecyclerView = null;
      AlbumAdapter currentAdapter = null;

      List<JSONObject> currentAlbumList = new ArrayList<>();

      for (int i = 0; i < album.length(); i++) {

        JSONObject data = album.optJSONObject(i);

        String seyear = data.optString("seyear");
        String clsname = data.optString("clsname");

        // 新的年度
        if (!yearSet.contains(seyear)) {

          yearSet.add(seyear);

          // 重置 Album 資料
          currentAlbumList = new ArrayList<>();

          // ===== 年度標題 =====
          AlleTextView title = new AlleTextView(context);
          LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT
          );

          title.setLayoutParams(titleParams);
          title.setTextColor(Color.BLACK);
          // The title dimension, read in pixels, is passed through ViewUtils.pxToDp and applied as
          // an sp size.
          title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                  ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_title), context));
          title.setTypeface(null, Typeface.BOLD);
          // The heading takes its clsname from the first album of that year.
          title.setText(String.format("%s學年 - %s", seyear, clsname));

          classAlbumContentLayout.addView(title);

          // ===== Divider =====
          View divider = new View(context);
          divider.setBackgroundColor(Color.parseColor("#DADADA"));

          // The height of 2 is in pixels, since LayoutParams sizes are pixels.
          LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  2
          );

          dividerParams.setMargins(0, Math.round(marginHalf), 0, 0);
          divider.setLayoutParams(dividerParams);

          classAlbumContentLayout.addView(divider);

          // ===== New RecyclerView =====
          currentRecyclerView = new RecyclerView(context);
          currentRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

          LinearLayout.LayoutParams rvParams = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT
          );

          rvParams.setMargins(0,
                  Math.round(marginPlusHalf),
                  0,
                  Math.round(marginPlusHalf));

          currentRecyclerView.setLayoutParams(rvParams);
          // Two columns per row; bindAlbumItem relies on this when it sets margins from the
          // position.
          currentRecyclerView.setLayoutManager(
                  new GridLayoutManager(context, 2)
          );

          currentAdapter = new AlbumAdapter(
                  context,
                  R.layout.item_album_main,
                  (vh, item, position) -> bindAlbumItem(vh, item, position)
          );

          currentRecyclerView.setAdapter(currentAdapter);

          classAlbumContentLayout.addView(currentRecyclerView);
        }

        // ===== 把 Album 加入當前列表 =====
        currentAlbumList.add(data);

        // ===== 設定 Adapter 資料 =====
        if (currentRecyclerView != null && currentAdapter != null) {

          // After each append the adapter receives the same list object again, so each section's
          // grid ends up with all albums added while it was current.
          if (!currentAlbumList.isEmpty()) {
            currentAdapter.setData(currentAlbumList);
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void bindAlbumItem(ItemViewHolder vh, JSONObject album, int position) {

    try {
      // 取得相簿元件
      LinearLayout layout = (LinearLayout) vh.getView(R.id.layout);
      ImageView albumTitleImage = (ImageView) vh.getView(R.id.albumTitleImage);
      ImageView albumTypePic = (ImageView) vh.getView(R.id.albumTypePic);
      AlleTextView albumTitleText = (AlleTextView) vh.getView(R.id.albumTitleText);
      AlleTextView semesterText = (AlleTextView) vh.getView(R.id.semesterText);
      AlleTextView countText = (AlleTextView) vh.getView(R.id.countText);
      AlleTextView albumInfoText = (AlleTextView) vh.getView(R.id.albumInfoText);
      LinearLayout coverApplyLayout = (LinearLayout) vh.getView(R.id.coverApplyLayout);
      AlleTextView coverApplyCountText = (AlleTextView) vh.getView(R.id.coverApplyCountText);

      // 相簿類別為班級類，顯示班旗小圖
      albumTypePic.setImageResource(R.drawable.icon_album_class);
      // Every item gets the class-album icon with one fixed tint, since this screen lists only
      // class albums.
      albumTypePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#E0315A")));

      // 調整左右間距
      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) layout.getLayoutParams();
      // In a two-column grid, even positions sit in the left column and get a right margin, and
      // odd positions sit on the right and get a left margin. This leaves twice marginPlusHalf
      // between columns; for example, position 3 is on the right.
      if (position % 2 == 0) {
        params.rightMargin = Math.round(marginPlusHalf);
      } else {
        params.leftMargin = Math.round(marginPlusHalf);
      }

      // 相簿資訊
      String seyear = album.optString("seyear");
      String clsname = album.optString("clsname");

      String title = album.optString("albumName");
      int photoCount = album.optInt("photoCount");
      // blockCount drives the pending-cover badge, which is shown only to "sch" users and only
      // when the count is above zero.
      int blockCount = album.optInt("blockCount");
      String creUset = album.optString("creUserName");
      String creTime = album.optString("creTime");

      // 封面相片資訊
      JSONArray fileUploadAuth = album.has("fileUploadAuth") ? album.optJSONArray("fileUploadAuth") : new JSONArray();
      // Only the first fileUploadAuth entry is used as the cover. With none, the uuid, name and
      // time are empty strings and the default image is loaded.
      String fileUploadAuthUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : "";
      String fileUploadAuthName = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthName") : "";
      String fileUploadAuthTime = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("lastModified") : "";

      // 開放 review => 封面待審數
      coverApplyLayout.setVisibility("sch".equals(userProfile.getUserType()) && blockCount > 0 ? View.VISIBLE : View.GONE);
      coverApplyCountText.setText(String.valueOf(blockCount));
      // 相簿名稱
      albumTitleText.setText(title);
      // 學年資訊
      semesterText.setText(String.format("%s學年-%s", seyear, clsname));
      // 照片數
      countText.setText(String.format("%s張", photoCount));
      // 建立者
      albumInfoText.setText(String.format("%s %s", creUset, DateUtil.formatDate(creTime, "YYY-MM-dd")));
      // 封面相片
      if (!StringUtil.isBlank(fileUploadAuthUuid)) {
        // The thumbnail URL is the target base plus a fixed path and the cover's uuid.
        String url = userSession.getTargetUrlBase().concat("/web-root/open/file/d/thumbnail1/" + fileUploadAuthUuid);
        // The signature is computed from the URL, file name and lastModified value.
        String permission = PermissionUtil.getFileSignature(url, fileUploadAuthName, fileUploadAuthTime);
        // A non-blank signature is attached as Glide's signature, which becomes part of its cache
        // key, so a changed value loads a fresh image instead of a cached one.
        if (StringUtil.isBlank(permission)) {
          Glide.with(this)
                  .load(url)
                  .placeholder(R.drawable.icon_album_photo_default)
                  .into(albumTitleImage);
        } else {
                  Glide.with(this)
                          .load(url)
                          .signature(new ObjectKey(permission))
                          .placeholder(R.drawable.icon_album_photo_default)
                          .into(albumTitleImage);
        }
      } else {
        Glide.with(this)
                .load(R.drawable.icon_album_photo_default)
                .into(albumTitleImage);
      }
      // 圖片瀏覽
      layout.setOnClickListener(v -> openAlbumPhotos(album, v));

    } catch (Exception e) {
      // Any failure while binding is only printed, leaving that item partly filled.
      e.printStackTrace();
    }
  }

  /**
   * Both a semester and a class must be non-blank; this check is what stops the first onResume and
   * empty class responses from sending a request.
   */
  private void loadAlbumTable(String seyear, String clsno) {

    try {

      // ===== 必要參數檢查 =====
      if (StringUtil.isBlank(seyear) || StringUtil.isBlank(clsno)) return;

      showProgress(getString(R.string.loading));

      JSONObject queryObj = new JSONObject();
      queryObj.put("seyear", seyear);
      queryObj.put("clsno", clsno);

      String url = String.format("%s/album002_01/r/table1", ApiUrls.getApiPrefix());

      new ApiRequest(userSession.getTargetUrlBase(), url)
              .setParams(queryObj)
              .setPaging(0, 0, "creTime,desc")
              .setToken(userSession.getAccessToken())
              .send("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject response) {

                  AppLog.log("API_SUCCESS", "table1 = " + result.toString());

                  try {
                    buildAlbumGrid(result);
                  } catch (Exception e) {
                    e.printStackTrace();
                  } finally {
                    dismissProgressDialog();
                  }
                }

                @Override
                public void onFailure(String errorMsg) {
                  AppLog.log("API_FAIL", "table1 = " + errorMsg);
                  dismissProgressDialog();
                  if (!isAdded()) return;

                  // An error dialog with the server's message appears only while the fragment is
                  // still added.
                  AlertDialogBuilder.with(context)
                          .setTitle(getString(R.string.error))
                          .setMessage(errorMsg)
                          .show();
                }
              });

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void buildAlbumGrid(JSONArray album) {
    try {

      List<JSONObject> list = new ArrayList<>();

      for (int i = 0; i < album.length(); i++) {
        JSONObject data = album.optJSONObject(i);

        // 取得相簿狀態
        String viewStatus = data.optString("viewStatus");
        // 取得相簿建立者
        String creUser = data.optString("creUser");
        // Albums with viewStatus "1" are kept only for admins or their creator, while any other
        // status is shown to everyone. For example, status "1", creUser "u7", current user "u3",
        // not an admin: the album is dropped.
        if (!"1".equals(viewStatus) || ApiUrls.isAdmin() || userProfile.getUserId().equals(creUser)) {
          list.add(data);
        }
      }

      // A new layout manager and adapter replace the old ones on every load, so the grid shows
      // only the latest response.
      classAlbumListRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));

      AlbumAdapter albumAdapter = new AlbumAdapter(
              context,
              R.layout.item_album_main,
              this::bindAlbumItem
      );

      classAlbumListRecyclerView.setAdapter(albumAdapter);
      albumAdapter.setData(list);

      // The no-data text appears whenever the filter leaves nothing, including when the response
      // is empty.
      nodataLayout.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // =========================
  // 圖片瀏覽
  // =========================

  private void openAlbumPhotos(JSONObject album, View v) {

    if (userSession.isRapidClick()) return;

    Intent intent = new Intent(context, AlbumPhotoListActivity.class);
    // The whole album is passed as a JSON string, tagged as a class album, for the photo list
    // screen.
    intent.putExtra("albumType", "class");
    intent.putExtra("albumData", album.toString());
    startActivity(intent);
  }

  // =========================
  // 相簿編輯
  // =========================

  private void openAlbumEditor(View v) {

    if (userSession.isRapidClick()) return;

    Intent intent = new Intent(context, AlbumEditActivity.class);
    // Opens the editor in "create" mode for a class album; the list refreshes in onResume once the
    // user comes back.
    intent.putExtra("editType", "create");
    intent.putExtra("albumType", "class");
    startActivity(intent);
  }
}
