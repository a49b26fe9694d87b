/*
 * Shows a bottom sheet that lists every role of the signed-in user and lets the user pick one to
 * switch to. On create, the current user is read, views are bound, styles and slide animations are
 * set up, and each repository role is copied into a JSONObject row. The activity and its inner
 * adapter share the rows list, selectedPosition and the styler. Tapping a different row marks it,
 * returns its position plus every row as a JSON string through setResult, then slides the sheet
 * down and finishes after the animation time.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;
import data.ClassNameLookup;
import data.RoleRepository;

import model.RoleInfo;
import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

import photo.PhotoLoader;

public class SelectChangeRoleActivityV2 extends BaseActivity {
    private LinearLayout backgroundLayout;
    private RecyclerView recyclerView;
    private ImageView closeButton;

    private ViewStyler styleBuilder;

    private float marginQuarter;
    private float marginHalf;

    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    private TranslateAnimation slideInAnimation;
    private TranslateAnimation slideOutAnimation;

    /**
     * Milliseconds used both as the length of each slide animation and as the delay before
     * finish(), so the activity closes only once the slide-out has had time to play.
     */
    private int animDuration = 250;

    /**
     * Raw list of JSONObject rows in the repository's order; the adapter casts entries back, and
     * row positions are also the indexes sent back to the caller.
     */
    private List roles = new ArrayList<>();
    /**
     * Index of the highlighted row; it stays -1 when no role's ca index matches the current user,
     * so no row is highlighted and the first tap on any row returns a result.
     */
    private int selectedPosition = -1;
    private UserProfile currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationBar.createDefault().applyStatusBar(this);

        setContentView(R.layout.activity_select_change_role_v2);

        initialize();
    }

    /**
     * Order matters: currentUser must be read before loadRoles, views must be bound before styles,
     * animations and the adapter touch them, and the rows must be built before the adapter is
     * attached.
     */
    private void initialize() {
        currentUser = AccountManager.getInstance(this).getCurrentUser();

        bindViews();

        setupStyles();

        bindListeners();

        setupAnimations();

        loadRoles();
    }

    private void setupStyles() {
        styleBuilder = ViewStyler.with(this);

        marginQuarter = styleBuilder.getDimen(R.dimen.margin_quarter);
        marginHalf = styleBuilder.getDimen(R.dimen.margin_half);
        margin = styleBuilder.getDimen(R.dimen.margin);
        marginPlusHalf = styleBuilder.getDimen(R.dimen.margin_plus_half);
        marginDouble = styleBuilder.getDimen(R.dimen.margin_double);

        // Only the top two corners are rounded, giving the sheet a flat bottom edge where it meets
        // the screen.
        styleBuilder
                .reset()
                .solidColorInt(Color.WHITE)
                .cornerRadii(20, 20, 0, 0)
                .padding(0, 35, 0, 0)
                .applyTo(backgroundLayout);
    }

    private void onCloseClicked(View view) {
        dismissWithAnimation();
    }

    /**
     * Starts the slide-out and hides the sheet as its end state; the finally block schedules
     * finish() even if that setup throws, so the activity always closes.
     */
    private void dismissWithAnimation() {
        try {
            backgroundLayout.setAnimation(slideOutAnimation);

            backgroundLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Timer timer = new Timer();
            // The TimerTask runs on the Timer's own thread after animDuration; cancelling the
            // timer after finish() stops that thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                    timer.cancel();
                }
            }, animDuration);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held Back key dismisses; returning true consumes it so the
        // default Back handling does not finish the activity before the slide-out plays.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dismissWithAnimation();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void loadRoles() {
        // A new list replaces any earlier rows, so a second call does not duplicate entries.
        roles = new ArrayList<>();

        // The current user's ca index marks the logged-in role; if several roles share it, each
        // gets loginChk true but selectedPosition ends on the last of them.
        String userId = currentUser.getCaIndex();

        List<RoleInfo> roleInfos = RoleRepository.getInstance(this).getRoles();

        for (RoleInfo info : roleInfos) {
            JSONObject roleData = new JSONObject();

            try {
                // idno comes from the current user, not the role, so every row carries the same
                // value.
                roleData.put("idno", currentUser.getIdno());

                roleData.put("posid", info.getPosId());
                roleData.put("posname", info.getPosName());

                roleData.put("ca_index", info.getCaIndex());

                roleData.put("name", info.getName());
                roleData.put("schno", info.getSchNo());
                roleData.put("schname", info.getSchName());
                roleData.put("seyear", info.getSeYear());
                roleData.put("sesem", info.getSeSem());
                roleData.put("school_type", info.getSchoolType());
                roleData.put("role", info.getRole());
                roleData.put("stdname", info.getStdName());

                roleData.put("loginChk", userId.equals(info.getCaIndex()));
                roleData.put("isHeader", false);

                roleData.put("type", "role");

                roleData.put("stdid", info.getStdId());
                roleData.put("stdclsname", info.getStdClsName());
                roleData.put("stdseatno", info.getStdSeatNo());

                roleData.put("domain", info.getDomain());
                roleData.put("domain_prefix", info.getDomainPrefix());
                roleData.put("pic", info.getPic());

                roleData.put("pro_classname", info.getProClassName());
                roleData.put("pro_classid", info.getProClassId());
                roleData.put("userid", info.getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            roles.add(roleData);

            if (userId.equals(info.getCaIndex())) {
                selectedPosition = roles.size() - 1;
            }
        }

        // The adapter reads the roles field directly, so it must be created after the list above
        // is complete.
        RoleAdapter roleAdapter = new RoleAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(roleAdapter);
    }

    private void bindViews() {
        backgroundLayout = findViewById(R.id.backgroundLayout);
        recyclerView = findViewById(R.id.recyclerView);
        closeButton = findViewById(R.id.closeBtn);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(v -> onCloseClicked(v));
    }

    private void setupAnimations() {
        // Starts one full own height below its resting place (Y delta 1.0 relative to self) and
        // moves up to 0; the slide-out below runs the reverse, 0 to 1.0.
        slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnimation.setRepeatMode(Animation.REVERSE);
        slideInAnimation.setDuration(animDuration);

        slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutAnimation.setRepeatMode(Animation.REVERSE);
        slideOutAnimation.setDuration(animDuration);

        // setAnimation plays the slide-in when the sheet is next drawn, which follows right after
        // onCreate.
        backgroundLayout.setAnimation(slideInAnimation);
        backgroundLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Binds each JSONObject row to a card showing photo, name, a coloured role tag, a class or
     * post line and the school line.
     */
    public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        /**
         * The click listener is set once per holder and reads getBindingAdapterPosition at tap
         * time, so it sees the current row even after the holder is recycled.
         */
        class RoleViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;

            RoundedImageView picView;
            AlleTextView nameText, roleText, clsText, schText;
            ImageView loginPic;

            RoleViewHolder(@NonNull View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.nameText);
                roleText = itemView.findViewById(R.id.roleText);
                clsText = itemView.findViewById(R.id.clsText);
                schText = itemView.findViewById(R.id.schText);
                picView = itemView.findViewById(R.id.picView);
                loginPic = itemView.findViewById(R.id.isLoginPic);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row already selected does nothing: no result is set and the
                        // sheet stays open.
                        if (selectedPosition == getBindingAdapterPosition())
                            return;

                        selectedPosition = getBindingAdapterPosition();

                        // Redraws every row so the highlight moves to the tapped row while the
                        // sheet slides out.
                        notifyDataSetChanged();

                        Intent intent = new Intent();

                        // The caller receives selectPosition as an index into roleList, whose
                        // entries are the rows' JSONObject.toString() text in the same order.
                        intent.putExtra("selectPosition", selectedPosition);

                        ArrayList<String> roleList = new ArrayList<>();

                        for (Object o : roles) {
                            roleList.add(o.toString());
                        }

                        intent.putStringArrayListExtra("roleList", roleList);
                        setResult(RESULT_OK, intent);
                        dismissWithAnimation();
                    }
                });
            }
        }

        public RoleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return roles.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are stored untyped, so each entry is cast back to the JSONObject built in
            // loadRoles.
            JSONObject roleObject = (JSONObject) roles.get(position);

            RoleViewHolder viewHolder = (RoleViewHolder) holder;

            try {
                String role, sch, schno, domain;

                role = roleObject.has("role") ? roleObject.getString("role") : "";
                sch = roleObject.has("schname") ? roleObject.getString("schname") : "";

                String schPrefix = roleObject.optString("domain_prefix");

                domain = roleObject.optString("domain");

                boolean isLogin = roleObject.has("loginChk") ? roleObject.getBoolean("loginChk") : false;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemLayout.getLayoutParams();

                // The first card sits flush at the top; every later card gets marginPlusHalf,
                // passed through ViewUtils.dpToPx and rounded, as space above it.
                if (position == 0) {
                    params.topMargin = 0;
                } else {
                    params.topMargin = Math.round(ViewUtils.dpToPx(marginPlusHalf, SelectChangeRoleActivityV2.this));
                }

                // Both branches set selection, check icon and background because holders are
                // reused; the selected card gets a light green fill with a 2-wide green stroke,
                // the others a grey fill that darkens when pressed.
                if (position == selectedPosition) {
                    viewHolder.itemLayout.setSelected(true);

                    viewHolder.loginPic.setVisibility(View.VISIBLE);

                    styleBuilder
                            .reset()
                            .solidColor("#eafaf1")
                            .cornerRadius(margin)
                            .stroke(2, "#0fa054")
                            .pressedStroke(2, "#0fa054")
                            .paddingAll(marginDouble)
                            .applyTo(viewHolder.itemLayout);
                } else {
                    viewHolder.itemLayout.setSelected(false);

                    viewHolder.loginPic.setVisibility(View.GONE);

                    styleBuilder
                            .reset()
                            .colorWithPressed("#f8f8f8", "#d8d8d8")
                            .cornerRadius(margin)
                            .paddingAll(marginDouble)
                            .applyTo(viewHolder.itemLayout);
                }

                // A non-empty prefix is put in front in brackets, e.g. prefix "NT" and school
                // "Central" give "(NT) Central".
                if (schPrefix.length() > 0)
                    sch = String.format("(%s) %s", schPrefix, sch);

                viewHolder.schText.setText(sch);

                // Reset to visible each bind, since the sol branch and unknown roles hide the tag
                // on a recycled holder.
                viewHolder.roleText.setVisibility(View.VISIBLE);

                // Orange is the default tag colour and is kept for par; std and sch replace it
                // below.
                String typeFontColor = "#f28e1a";
                String roleName;

                // par rows show the child: name is stdname and the class line is "class seat號
                // name"; with a blank stdid the class line says module permission is not set and
                // the name shows the parent label, and no photo is requested.
                if (role.equals("par")) {
                    roleName = "家長";

                    String stdName = roleObject.has("stdname") ? roleObject.getString("stdname") : "";
                    String stdId = roleObject.has("stdid") ? roleObject.getString("stdid") : "";
                    String stdCls = String.format("%s %s號 %s", roleObject.optString("stdclsname"), roleObject.optString("stdseatno"), stdName);
                    schno = roleObject.optString("schno");

                    if (StringUtil.isBlank(stdId)) {
                        stdCls = "模組權限未設定";
                        stdName = "家長";
                    } else {
                        // A non-numeric stdid leaves stdIdValue null, and that null is passed to
                        // the photo loader.
                        Integer stdIdValue = null;
                        try {
                            stdIdValue = Integer.parseInt(stdId);
                        } catch (NumberFormatException e) {
                        }
                        PhotoLoader.loadStudentPhoto(viewHolder.picView, domain, schno, stdIdValue);
                    }

                    viewHolder.nameText.setText(stdName);
                    viewHolder.clsText.setText(stdCls);
                } else if (role.equals("std")) {
                    roleName = "學生";
                    typeFontColor = "#35a747";

                    String stdCls = roleObject.optString("stdclsname");
                    String stdSeatNo = roleObject.optString("stdseatno");

                    String cls = String.format("%s %s號", stdCls, stdSeatNo);

                    schno = roleObject.optString("schno");

                    // A missing or non-numeric userid leaves userId null for the photo loader; the
                    // same pattern repeats in the branches below.
                    Integer userId = null;

                    try {
                        String tmp = roleObject.optString("userid");
                        userId = Integer.parseInt(tmp);
                    } catch (NumberFormatException e) {
                    }

                    viewHolder.nameText.setText(currentUser.getName());
                    viewHolder.clsText.setText(cls);

                    PhotoLoader.loadStudentPhoto(viewHolder.picView, domain, schno, userId);
                } else if (role.equals("sol")) {
                    viewHolder.roleText.setVisibility(View.GONE);

                    roleName = "";

                    schno = roleObject.optString("schno");

                    String posName = roleObject.has("posname") ? roleObject.getString("posname") : "";

                    Integer userId = null;
                    try {
                        String tmp = roleObject.optString("userid");
                        userId = Integer.parseInt(tmp);
                    } catch (NumberFormatException e) {
                    }

                    viewHolder.nameText.setText(currentUser.getName());
                    viewHolder.clsText.setText(posName);

                    PhotoLoader.loadSolPhoto(viewHolder.picView, domain, schno, userId);
                } else {
                    // sch gets the teacher label in blue; any other role value hides the tag, but
                    // both show post and class and load a staff photo.
                    if (role.equals("sch")) {
                        roleName = "教師";
                        typeFontColor = "#0a7fbe";
                    } else {
                        roleName = "";

                        viewHolder.roleText.setVisibility(View.GONE);
                    }

                    schno = roleObject.optString("schno");

                    String posName = roleObject.has("posname") ? roleObject.getString("posname") : "";
                    String proClsName = roleObject.optString("pro_classname");
                    String proClsId = roleObject.optString("pro_classid");

                    // pro_classname wins; otherwise pro_classid is looked up and, if the lookup is
                    // blank, the id itself is used, e.g. post "Homeroom", id "301", no name found
                    // gives "Homeroom(301)".
                    if (!StringUtil.isBlank(proClsName)) {
                        posName = String.format("%s(%s)", posName, proClsName);
                    } else if (!StringUtil.isBlank(proClsId)) {
                        String clsName = ClassNameLookup.getInstance().getClassName(proClsId);

                        // If not found, use the ID as fallback
                        if (StringUtil.isBlank(clsName)) {
                            clsName = proClsId;
                        }

                        posName = String.format("%s(%s)", posName, clsName);
                    }

                    Integer userId = null;

                    try {
                        String tmp = roleObject.optString("userid");
                        userId = Integer.parseInt(tmp);
                    } catch (NumberFormatException e) {
                    }

                    viewHolder.nameText.setText(currentUser.getName());
                    viewHolder.clsText.setText(posName);

                    PhotoLoader.loadStaffPhoto(viewHolder.picView, domain, schno, userId);
                }

                // Tag text and tag outline share typeFontColor, so the outline always matches the
                // text colour chosen for the role.
                viewHolder.roleText.setText(roleName);
                viewHolder.roleText.setTextColor(Color.parseColor(typeFontColor));

                styleBuilder
                        .reset()
                        .cornerRadius(marginQuarter)
                        .stroke(1, typeFontColor)
                        .pressedStroke(1, typeFontColor)
                        .padding(1, 1, marginHalf, marginHalf)
                        .applyTo(viewHolder.roleText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item itself; there is a
            // single view type, so viewType is ignored.
            return new RoleViewHolder(inflater.inflate(R.layout.activity_role_manager_item_v2, parent, false));
        }
    }
}
