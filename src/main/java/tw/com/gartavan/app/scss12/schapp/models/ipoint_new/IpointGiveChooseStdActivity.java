/*
 * Lets the user pick students class by class and returns their ID numbers to the calling screen.
 * Start-up reads any ID numbers already chosen into selectedStds and loads the point
 * configuration. It then renders the filtered class cards in rows, each card showing a badge with
 * how many of its students are selected. Tapping a card opens a dialog that uses pickedStds as a
 * working copy for that one class. Confirming the dialog merges that copy back into selectedStds
 * and refreshes the badge. The confirm card returns every selected ID through setResult and closes
 * the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import flow.FlowViewHolder;

import base.BaseActivity;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;

import app.core.AppLog;
import core.AppSettings;

import account.AccountManager;
import data.ClassNameLookup;
import data.StudentRepository;

import xj.ClassInfo;
import model.StudentInfo;
import model.UserProfile;

import app.util.ViewStyler;
import app.util.ViewUtils;

/**
 * 選擇要給點的學生：先點選班級卡片，再於彈窗中勾選該班學生。
 * 已選的學生 ({@link #selectedStds}) 跨班累積，卡片上顯示該班已選人數，按確認後回傳身分證號陣列。
 */
public class IpointGiveChooseStdActivity extends BaseActivity {

  /**
   * Log tag taken from the text after the last dot of the runtime class name, e.g.
   * "a.b.IpointGiveChooseStdActivity" gives "IpointGiveChooseStdActivity".
   */
  private final String tagName = this.getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

  private AppSettings session;
  private UserProfile userProfile;
  private ProgressDialog progressDialog;

  private FlexboxLayout flexbox;
  private LinearLayout.LayoutParams itemLayoutParams;
  private LayoutInflater inflater;

  private IpointMenuFragment menuFragment;
  private AlleTextView allClsText;
  private CardView confirmCard;
  /**
   * Selection accumulated across all classes; it is seeded from the intent extras and changed only
   * when a class dialog is confirmed. Lookups use contains/remove, so matching depends on
   * StudentInfo equality.
   */
  private final List selectedStds = new ArrayList<>();
  /**
   * Working selection for the class whose dialog is open; it is rebuilt on every dialog open and
   * simply discarded on cancel or close.
   */
  private List pickedStds = new ArrayList<>();
  /**
   * Students of the class currently shown in the dialog, shared by the tag adapter, the select-all
   * box and the confirm handler.
   */
  private List classStds = new ArrayList<>();

  /**
   * Own classes followed by other classes, without duplicates; it is filled and logged by
   * loadClasses.
   */
  private List myClasses = new ArrayList<>();
  private List allClasses = new ArrayList<>();
  private JSONObject ipointJson;
  /**
   * Every class card that has been rendered; updateCountBadge searches it by displayed class name.
   */
  private final List classItemViews = new ArrayList<>();


  @Override
  protected void setupTitleBar() {
    super.setupTitleBar();
    titleBar.setTitle("我要給點");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ipoint_give_choose_std);
    AppSettings.getInstance().addActivity(this);
    // All set-up runs synchronously here, so the class cards exist before the first frame is
    // drawn.
    initAll();
  }

  /**
   * Step order matters: readIntentStds must come before loadClasses, because rendering reads
   * ipointJson for filtering and selectedStds for badge counts. bindViews must come before
   * setupConfirmButton and loadClasses, which use confirmCard and flexbox.
   */
  private void initAll() {
    session = AppSettings.getInstance();
    userProfile = AccountManager.getInstance(this).getCurrentUser();
    progressDialog = new ProgressDialog(this);
    progressDialog.setCancelable(false);

    inflater = LayoutInflater.from(this);

    // 讀取設定及已選學生
    readIntentStds();

    // 初始化元件
    bindViews();

    // 下一步
    setupConfirmButton();

    // 初始化menu
    setupMenuFragment();

    // 載入班級
    loadClasses();
  }

  private void loadClasses() {
    myClasses = new ArrayList<>();

    // Own classes are added first; ids for which the lookup returns no ClassInfo are dropped.
    for (String clsName : (List<String>) RoleHelper.ownClassIds) {
      ClassInfo dbClassInfo = ClassNameLookup.getInstance(this).getClassInfo(clsName);
      if (dbClassInfo != null) {
        myClasses.add(dbClassInfo);
      }
    }

    for (String clsName : (List<String>) RoleHelper.otherClassIds) {
      ClassInfo dbClassInfo = ClassNameLookup.getInstance(this).getClassInfo(clsName);
      // The contains check keeps a class that appears in both id lists from being added twice.
      if (dbClassInfo != null && !myClasses.contains(dbClassInfo)) {
        myClasses.add(dbClassInfo);
      }
    }
    allClasses = ClassNameLookup.getInstance(this).getAllClasses();

    AppLog.debug(tagName, "myClsList = " + myClasses);
    AppLog.debug(tagName, "allClsList = " + allClasses);

    // 動態添加班級
    renderClassList(flexbox, allClasses);
  }

  private void bindViews() {
    allClsText = findViewById(R.id.tv_all_cls);
    flexbox = findViewById(R.id.flexbox2);
    confirmCard = findViewById(R.id.cardview_confirm);
  }

  private void setupConfirmButton() {
    confirmCard.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // IDs are copied in selectedStds order; an empty selection still returns RESULT_OK
            // with a zero-length array.
            String[] selectedStdIdnoArray = new String[selectedStds.size()];
            for (int i = 0; i < selectedStds.size(); i++) {
              selectedStdIdnoArray[i] = ((StudentInfo) selectedStds.get(i)).getIdno();
            }

            Intent intent = new Intent();
            intent.putExtra("stdIdnoArray", selectedStdIdnoArray);
            setResult(RESULT_OK, intent);
            finish();
          }
        }
    );
  }

  private void setupMenuFragment() {
    FragmentManager fragmentManager = this.getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    // Both branches install a new fragment. It is added when the container is empty and replaces
    // whatever the fragment manager already holds there otherwise, e.g. one restored after the
    // activity is recreated.
    if (fragmentManager.findFragmentById(R.id.menulist) == null) {
      menuFragment = new IpointMenuFragment(this, session);
      fragmentTransaction.add(R.id.menulist, menuFragment);
      fragmentTransaction.commit();
    } else {
      menuFragment = new IpointMenuFragment(this, session);
      fragmentTransaction.replace(R.id.menulist, menuFragment);
      fragmentTransaction.commit();
    }
  }

  /**
   * Decides whether a class card is shown, reading the config on every call. Precedence is grades,
   * then classid, then classids, and no filter at all shows every class. Example: grades "10,11"
   * accepts class level "11", rejects "2", and accepts "a" because a senior grade is listed.
   */
  private boolean matchesFilter(ClassInfo classInfo) {
    String grades = ipointJson.optString("grades");
    String classid = ipointJson.optString("classid");
    String classids = ipointJson.optString("classids");
    List gradeArray = new ArrayList();
    // A blank grades value leaves the list empty, so only classid or classids can restrict the
    // classes.
    if (!StringUtil.isBlank(grades)) {
      Collections.addAll(gradeArray, grades.split(","));
    }

    String classLevel = classInfo.getClassLevel();
    String classId = classInfo.getClassId();

    if (gradeArray.size() == 0 &&
        StringUtil.isBlank(classid) &&
        StringUtil.isBlank(classids)) {
      return true;
    } else {
      if (gradeArray.size() > 0) {

        // Levels written as a, b or c are accepted whenever any of 10, 11 or 12 is listed,
        // whichever one it is.
        if ("abcABC".contains(classLevel)) {


          if (gradeArray.contains("10") || gradeArray.contains("11") || gradeArray.contains("12")) {
            return true;
          } else {
            return false;
          }


        } else {
          // Numeric levels must appear exactly in the comma-split list.
          return gradeArray.contains(classLevel);
        }

      } else if (!StringUtil.isBlank(classid)) {
        // A single classid must equal the class id exactly.
        return classid.equals(classId);
      } else if (!StringUtil.isBlank(classids)) {
        // Several class ids are matched by substring containment on the raw config string.
        return classids.contains(classId);
      } else {
        return false;
      }
    }
  }

  /**
   * Builds and shows the student picker for one class. If classId is blank, no dialog is shown and
   * classStds is just reset to empty.
   */
  private void showStdPickerDialog(AlleTextView alleTextView, String classId, String className) {
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_public_style, null);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setCancelable(true);
    dialogBuilder.setView(dialogView);
    final AlertDialog dialogInstance = dialogBuilder.create();

    LinearLayout dialog_layout = dialogView.findViewById(R.id.dialog_layout);
    RelativeLayout title_layout = dialogView.findViewById(R.id.title_layout);
    ImageView title_pic = dialogView.findViewById(R.id.title_pic);
    AlleTextView tv_title = dialogView.findViewById(R.id.tv_title);
    ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
    LinearLayout content_layout = dialogView.findViewById(R.id.content_layout);
    AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
    AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

    View dialog_item_view = LayoutInflater.from(this).inflate(R.layout.dialog_item_ipoint_choose_std, null);
    TextView tv_classname = dialog_item_view.findViewById(R.id.tv_classname);
    CheckBox checkBox_all = dialog_item_view.findViewById(R.id.checkBox_all);
    TagFlowLayout tagflow = dialog_item_view.findViewById(R.id.tagflow);
    content_layout.addView(dialog_item_view);

    // White body with rounded corners; the title strip below rounds only its top corners so the
    // two pieces join cleanly.
    ViewStyler.of(this)
        .solidColor("#ffffff")
        .cornerRadius(10.0F)
        .applyTo(dialog_layout);

    ViewStyler.of(this)
        .solidColor("#05b2ab")
        .cornerRadii(10.0F, 10.0F, 0.0F, 0.0F)
        .padding(12.0F, 12.0F, 12.0F, 12.0F)
        .applyTo(title_layout);

    ViewStyler.of(this)
        .selectorColors("#cecece", "#aeaeae")
        .cornerRadius(20.0F)
        .padding(8.0F, 8.0F, 0.0F, 0.0F)
        .applyTo(cancelBtn);

    ViewStyler.of(this)
        .selectorColors("#05b2ab", "#05928b")
        .cornerRadius(20.0F)
        .padding(8.0F, 8.0F, 0.0F, 0.0F)
        .applyTo(confirmBtn);

    // These widths are raw pixels, not dp.
    cancelBtn.getLayoutParams().width = 300;
    confirmBtn.getLayoutParams().width = 300;


    title_pic.setImageResource(R.drawable.icon_addchild_v1);
    title_pic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
    tv_title.setText("選擇學生");
    tv_title.setTextColor(Color.parseColor("#ffffff"));

    tv_classname.setText(className);
    confirmBtn.setText("新增學生");

    // Reset on every open, so picks from an earlier unconfirmed dialog never carry over.
    pickedStds = new ArrayList();
    if (!StringUtil.isBlank(classId)) {
      // The first character is the grade year and the rest is the class code, e.g. "301" gives "3"
      // and "01".
      String gradeYear = classId.substring(0, 1);
      String classCode = classId.substring(1);

      classStds = StudentRepository.getInstance(this).getClassStudents(gradeYear, classCode);

      // Pre-marks the students of this class that are already in the overall selection.
      for (StudentInfo student : (List<StudentInfo>) selectedStds) {
        if (classStds.contains(student)) {
          pickedStds.add(student);
        }
      }

      // 版面寬度確定後才建立學生清單
      final boolean[] isLoaded = {false};
      // The tag width depends on the measured content width, which is zero before layout. The flag
      // makes the adapter get built only once, even though the listener stays attached and fires
      // on later layout changes.
      content_layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          if (!isLoaded[0]) {
            isLoaded[0] = true;

            float margin_double = getResources().getDimension(R.dimen.margin_double);
            float margin = getResources().getDimension(R.dimen.margin);
            // Two columns share the row: width minus two double margins and one gap, then halved.
            // Example: width 1000, margin_double 32, margin 16 gives 1000 - 64 - 16 = 920, so each
            // tag is 460.
            float flow_width = content_layout.getWidth() - margin_double * 2 - margin;
            int single_width = (int) (flow_width / 2);
            AppLog.debug(tagName, "single_width = " + single_width);

            tagflow.setAdapter(buildStdAdapter(classStds, checkBox_all, single_width));
          }
        }
      });


      // 設定全選按鈕
      checkBox_all.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // isChecked already reflects the new state, so checked adds every missing class student
          // and unchecked removes them all.
          if (checkBox_all.isChecked()) {
            for (StudentInfo student : (List<StudentInfo>) classStds) {
              if (!pickedStds.contains(student)) {
                pickedStds.add(student);
              }
            }
          } else {
            for (StudentInfo student : (List<StudentInfo>) classStds) {
              pickedStds.remove(student);
            }
          }
          // Redraws the tags so their picked or unpicked styling matches pickedStds.
          tagflow.getAdapter().notifyDataChanged();
        }
      });

      cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialogInstance.dismiss();
            }
          }
      );

      confirmBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Dismissing first is harmless because the merge below only touches lists and views.
          dialogInstance.dismiss();

          {

            // All of this class's students are removed before the picked ones are re-added, so
            // anyone unpicked in the dialog drops out, while students from other classes are left
            // alone.
            for (StudentInfo student : (List<StudentInfo>) classStds) {
              if (selectedStds.contains(student)) {
                selectedStds.remove(student);
              }
            }

            for (StudentInfo student : (List<StudentInfo>) pickedStds) {
              if (!selectedStds.contains(student)) {
                selectedStds.add(student);
              }
            }

            // The badge is found by class name; a count of zero hides it.
            updateCountBadge(className, pickedStds.size());
          }
        }
      });

      closeBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialogInstance.dismiss();
        }
      });

      dialogInstance.show();
      // A transparent window background lets the rounded corners of dialog_layout show instead of
      // the default dialog frame.
      dialogInstance.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      // Dialog width is 85% of the screen width, truncated to int, and is applied after show().
      dialogInstance.getWindow().setLayout((int) (AppSettings.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      classStds = new ArrayList();
    }
  }

  /**
   * Updates the badge of every card whose name text equals className, so cards sharing a name
   * would all change. A positive size shows the count; zero hides the badge.
   */
  private void updateCountBadge(String className, int size) {
    for (LinearLayout linearLayout : (List<LinearLayout>) classItemViews) {
      TextView nameText = linearLayout.findViewById(R.id.nameText);
      AlleTextView countText = linearLayout.findViewById(R.id.tv_count);

      if (nameText.getText()
          .toString()
          .equals(className)) {
        if (size > 0) {
          countText.setText(String.valueOf(size));
          countText.setVisibility(View.VISIBLE);
        } else {
          countText.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Lays cards out in rows of four, or three on narrow screens. A new row starts when a row fills
   * up or when the grade level changes, and a level change also adds a top margin to separate the
   * groups.
   */
  private void renderClassList(FlexboxLayout flexboxLayout, List clsArray) {
    String lastClsType = "";
    LinearLayout clsLayout = new LinearLayout(this);
    int row_column_number = 4;

    int index = 0;
    Iterator selectedObj;
    for (selectedObj = clsArray.iterator(); selectedObj.hasNext(); ) {
      ClassInfo clsInfo = (ClassInfo) selectedObj.next();

      boolean canShow = matchesFilter(clsInfo);
      if (canShow) {
        // Display metrics are the same for each class but are read inside the loop, only for
        // classes that pass the filter.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // line width
        float margin_plus_half = getResources().getDimension(R.dimen.margin_plus_half);
        int single_line_width = (int) (dm.widthPixels - margin_plus_half * 2);
        AppLog.debug(this.tagName, "dm.single_line_width = " + single_line_width);

        // 800 px or less of usable width switches to three cards per row.
        if (single_line_width <= 800) {
          row_column_number = 3;
        }

        float margin = getResources().getDimension(R.dimen.margin);
        // Example: usable width 1000, margin 16 and four columns give (1000 - 16 * 3) / 4 = 238 px
        // per card.
        int single_width = (int) ((single_line_width - margin * (row_column_number - 1)) / row_column_number);
        AppLog.debug(this.tagName, "single_width = " + single_width);

        try {
          // 取得班級資料
          String clsName = clsInfo.getClassName();
          String clsId = clsInfo.getClassId();

          // 從classlevel來分顏色
          String classLevel = clsInfo.getClassLevel();
          // Letter levels are mapped to 1 to 3 so that color lookup and row grouping can treat
          // them like numbers; other levels pass through unchanged.
          switch (classLevel.toLowerCase(Locale.ROOT)) {
            case "a":
              classLevel = "1";
              break;
            case "b":
              classLevel = "2";
              break;
            case "c":
              classLevel = "3";
          }

          // index counts cards in the current row; it is reset to 0 whenever a new row is started.
          if (index % row_column_number == 0) {
            // 一列滿了就建立新的一列
            clsLayout = new LinearLayout(this);
            clsLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams invalidateClsLayoutParam = new LinearLayout.LayoutParams(single_line_width, -2);
            if (!lastClsType.equals(classLevel)) {
              invalidateClsLayoutParam.topMargin = Math.round(this.getResources()
                  .getDimension(R.dimen.margin));
            }

            clsLayout.setLayoutParams(invalidateClsLayoutParam);
            flexboxLayout.addView(clsLayout);
            index = 0;
          } else if (!lastClsType.equals(classLevel) && index % row_column_number != 0) {
            // 年級不同時換到新的一列
            clsLayout = new LinearLayout(this);
            clsLayout.setOrientation(LinearLayout.HORIZONTAL);

            // LayoutParams 的宽度和高度设置
            LinearLayout.LayoutParams invalidateClsLayoutParam = new LinearLayout.LayoutParams(single_line_width, -2);
            invalidateClsLayoutParam.topMargin = Math.round(this.getResources()
                .getDimension(R.dimen.margin));

            clsLayout.setLayoutParams(invalidateClsLayoutParam);
            flexboxLayout.addView(clsLayout);
            index = 0;
          }

          LinearLayout clsItem = (LinearLayout) this.inflater.inflate(R.layout.item_class, (ViewGroup) null);
          CardView cardview = clsItem.findViewById(R.id.cardview);
          LinearLayout nameLayout = clsItem.findViewById(R.id.nameLayout);
          AlleTextView nameText = clsItem.findViewById(R.id.nameText);
          AlleTextView countText = clsItem.findViewById(R.id.tv_count);

          ViewStyler.of(this)
              .selectorColors("#00000000", "#30000000")
              .cornerRadius(8.0F)
              .padding(8.0F, 8.0F, 2.0F, 2.0F)
              .applyTo(nameLayout);

          ViewStyler.of(this)
              .solidColor("#ddffffff")
              .cornerRadius(4.0F)
              .padding(0.0F, 0.0F, 2.0F, 2.0F)
              .applyTo(countText);

          LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardview.getLayoutParams();
          layoutParams.topMargin = Math.round(this.getResources()
              .getDimension(R.dimen.margin));
          layoutParams.bottomMargin = 0;
          layoutParams.rightMargin = 0;


          // The first card in a row has no left margin, so each row lines up with the layout edge.
          if (index % row_column_number == 0) { // index0
            layoutParams.leftMargin = 0;
          } else {
            layoutParams.leftMargin = Math.round(this.getResources()
                .getDimension(R.dimen.margin));
          }

          layoutParams.width = single_width;
          cardview.setLayoutParams(layoutParams);

          LinearLayout.LayoutParams countTextParams = (LinearLayout.LayoutParams) countText.getLayoutParams();
          countTextParams.setMarginStart(Math.round(this.getResources()
              .getDimension(R.dimen.margin_half)
          ));
          countText.setLayoutParams(countTextParams);

          nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(this.getResources()
              .getDimension(R.dimen.text_size_button), this));
          countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(this.getResources()
              .getDimension(R.dimen.text_size_button), this));

          nameText.setText(clsName);
          String[] clsColor = RoleHelper.classColors;
          // The palette entry is the numeric level modulo the palette length. A level that is not
          // an integer throws here, and the catch below skips adding that card.
          cardview.setCardBackgroundColor(Color.parseColor(clsColor[Integer.parseInt(classLevel) % clsColor.length]));
          nameText.setTextColor(Color.parseColor("#000000"));
          countText.setTextColor(Color.parseColor("#2e8ec9"));

          // A student counts toward this card when grade followed by class number equals the class
          // id, e.g. "3" and "01" match "301".
          int stdCount = 0;
          for (Iterator stdIterator = selectedStds.iterator(); stdIterator.hasNext(); ) {
            StudentInfo std_selected = (StudentInfo) stdIterator.next();
            if (String.format("%s%s", std_selected.getGrade(), std_selected.getClassNo())
                .equals(clsId)) {
              stdCount++;
            }
          }


          if (stdCount > 0) {
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(stdCount));
          } else {
            countText.setVisibility(View.GONE);
          }

          nameLayout.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                            // 避免快速重複點擊
                                            if (IpointGiveChooseStdActivity.this.session
                                                .isRapidClick()) {
                                              return;
                                            }

                                            showStdPickerDialog(countText, clsId, clsName);
                                          }
                                        }
          );

          // The card goes into the current row and into classItemViews, so its badge can be
          // updated later.
          clsLayout.addView(clsItem);
          classItemViews.add(clsItem);
          // Remembers this card's level so the next card can tell whether the grade changed.
          lastClsType = classLevel;
        } catch (Exception e) {
          e.printStackTrace();
        }
        index++;
      }
    }

  }

  /**
   * Loads the point configuration used by matchesFilter and turns the incoming ID numbers into
   * StudentInfo objects. Unknown IDs and duplicates are skipped; with no extra, the selection
   * starts empty.
   */
  private void readIntentStds() {
    Intent intent = getIntent();
    ipointJson = RoleHelper.getIpointConfig();

    String[] selectedStdArray = intent.hasExtra("stdIdnoArray") ?
        intent.getStringArrayExtra("stdIdnoArray") :
        new String[0];
    for (String stdIdno : selectedStdArray) {
      StudentInfo student = StudentRepository.getInstance(this).findByIdno(stdIdno);
      if (student != null && !selectedStds.contains(student)) {
        selectedStds.add(student);
      }
    }
  }

  /**
   * Creates the tag adapter for one class's students. pickedStds only ever holds students of this
   * class, so equal sizes mean every student is picked and select-all starts checked.
   */
  private TagAdapter buildStdAdapter(List stds, final CheckBox checkBox_all, final int single_width) {
    checkBox_all.setChecked(pickedStds.size() == classStds.size());
    TagAdapter adapter = new TagAdapter(stds) {
      @Override
      public View getView(FlowViewHolder parent, int position, Object item) {
        return buildItemView(parent, position, (StudentInfo) item);
      }

      public View buildItemView(FlowViewHolder parent, int position, StudentInfo studentInfo) {
        View view = IpointGiveChooseStdActivity.this.inflater
            .inflate(R.layout.item_type1, parent, false);

        LinearLayout layout = view.findViewById(R.id.layout);
        ImageView img = view.findViewById(R.id.img);
        AlleTextView text = view.findViewById(com.youth.banner.R.id.text);

        // The shared field is overwritten for every tag; each tag gets its own params object.
        IpointGiveChooseStdActivity.this.itemLayoutParams = new LinearLayout.LayoutParams(single_width, -2);
        int margin = IpointGiveChooseStdActivity.this.getResources()
            .getDimensionPixelSize(R.dimen.margin);
        // Even positions form the left column with no left gap; odd positions get the gap between
        // the two columns.
        if (position % 2 == 0) {
          IpointGiveChooseStdActivity.this.itemLayoutParams
              .setMargins(0, margin, 0, 0);
        } else {
          IpointGiveChooseStdActivity.this.itemLayoutParams
              .setMargins(margin, margin, 0, 0);
        }

        layout.setLayoutParams(IpointGiveChooseStdActivity.this.itemLayoutParams);
        // 17 is Gravity.CENTER, i.e. centered both horizontally and vertically.
        layout.setGravity(17);
        {
          LinearLayout.LayoutParams textParam = (LinearLayout.LayoutParams) text.getLayoutParams();
          textParam.setMarginStart(0);
          text.setLayoutParams(textParam);
        }

        // Label is seat number, the 號 suffix, then the name, e.g. seat 5 shows "5號 " followed by
        // the name.
        text.setText(String.format("%s號 %s", studentInfo.getSeatNo(), studentInfo.getName()));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(IpointGiveChooseStdActivity.this.getResources()
            .getDimension(R.dimen.text_size_button2), IpointGiveChooseStdActivity.this));
        img.setVisibility(View.GONE);
        // Picked students get a filled teal tag with white text; the others get a white tag with
        // grey text and border.
        if (IpointGiveChooseStdActivity.this.pickedStds.contains(studentInfo)) {
          text.setTextColor(Color.parseColor("#ffffff"));
          ViewStyler.of(IpointGiveChooseStdActivity.this)
              .solidColor("#6acae6")
              .cornerRadius(4.0F)
              .stroke(1.0F, "#6acae6")
              .pressedStroke(1.0F, "#6acae6")
              .padding(2.0F, 2.0F, 0.0F, 0.0F)
              .applyTo(layout);
        } else {
          text.setTextColor(Color.parseColor("#777777"));
          ViewStyler.of(IpointGiveChooseStdActivity.this)
              .solidColor("#ffffff")
              .cornerRadius(4.0F)
              .stroke(1.0F, "#dddddd")
              .pressedStroke(1.0F, "#dddddd")
              .padding(2.0F, 2.0F, 0.0F, 0.0F)
              .applyTo(layout);
        }

        return view;
      }

      @Override
      public void onSelected(int pos, View view) {
        super.onSelected(pos, view);
        // Tapping toggles the student's membership in the working selection.
        final StudentInfo selectedStudent = (StudentInfo) stds.get(pos);
        if (IpointGiveChooseStdActivity.this.pickedStds
            .contains(selectedStudent)) {
          IpointGiveChooseStdActivity.this.pickedStds
              .remove(selectedStudent);
        } else {
          IpointGiveChooseStdActivity.this.pickedStds
              .add(selectedStudent);
        }

        // Keeps select-all in step after each toggle, then redraws so the tag styles follow
        // pickedStds.
        checkBox_all.setChecked(pickedStds.size() == classStds.size());
        notifyDataChanged();
      }
    };

    return adapter;
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first closes an open end-side drawer. Otherwise it finishes without setting a result,
    // so the caller receives RESULT_CANCELED and the changes are discarded.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      if (drawerLayout.isDrawerOpen(Gravity.END)) {
        drawerLayout.closeDrawer(Gravity.END);

        return true;
      } else {
        finish();

        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }
}
