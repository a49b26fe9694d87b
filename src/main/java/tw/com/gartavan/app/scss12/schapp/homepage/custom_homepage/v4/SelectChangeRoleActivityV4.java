/*
 * Shows the signed-in user's roles as a selectable list and returns the chosen one to the calling
 * screen. onCreate sets the layout and calls initData, which looks up the views, reads the margin
 * dimensions, styles the background, wires the two buttons, then builds one JSONObject per role
 * and attaches the adapter. The adapter reads the activity's roles list and selectedPosition field
 * directly, and tapping a row changes selectedPosition and redraws every row. Confirm returns the
 * selected index plus every role as a JSON string, while cancel and the back key call finish
 * without setting a result.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import photo.PhotoLoader;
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

public class SelectChangeRoleActivityV4 extends BaseActivity {

    /**
     * Shared with RoleAdapter, which reads this field on every count and bind, so the list
     * replaced in loadRoles is what the adapter shows.
     */
    private List<JSONObject> roles = new ArrayList<>();
    /**
     * Stays -1 when no role's ca_index matches the login id; then no row is highlighted and
     * confirm returns -1.
     */
    private int selectedPosition = -1;
    private UserProfile currentUser;
    private int maxListHeight = 250;

    private LinearLayout backgroundLayout;
    private RecyclerView recyclerView;
    private AlleTextView cancelBtn;
    private AlleTextView confirmBtn;

    private ViewStyler styler;
    /**
     * Margin sizes read once in initStyles; the adapter uses marginQuarter, marginHalf and
     * marginDouble when it styles rows.
     */
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    private void closeActivity() {
        finish();
    }

    /**
     * Order matters: bindViews must run first because initStyles styles backgroundLayout,
     * bindClicks uses the buttons and loadRoles sets up recyclerView.
     */
    private void initData() {
        this.currentUser = AccountManager.getInstance(this).getCurrentUser();

        bindViews();
        initStyles();
        bindClicks();
        loadRoles();
    }

    private void onCancel(View view) {
        closeActivity();
    }

    /**
     * The index under "selectPosition" points into the "roleList" extra, because both come from
     * the same roles list in the same order, e.g. three roles with the second one tapped gives
     * selectPosition 1.
     */
    private void onConfirm(View view) {
        Intent data = new Intent();
        data.putExtra("selectPosition", this.selectedPosition);

        ArrayList<String> roleStrings = new ArrayList<>();
        for (JSONObject role : this.roles) {
            roleStrings.add(role.toString());
        }

        data.putStringArrayListExtra("roleList", roleStrings);
        setResult(Activity.RESULT_OK, data);
        closeActivity();
    }

    /**
     * Requires bindViews to have run, because the background style is applied to backgroundLayout.
     */
    private void initStyles() {
        this.styler = ViewStyler.with(this);

        this.marginQuarter = this.styler.getDimen(R.dimen.margin_quarter);
        this.marginHalf = this.styler.getDimen(R.dimen.margin_half);
        this.margin = this.styler.getDimen(R.dimen.margin);
        this.marginPlusHalf = this.styler.getDimen(R.dimen.margin_plus_half);
        this.marginDouble = this.styler.getDimen(R.dimen.margin_double);

        // The adapter reuses this same styler instance for every row, and each of its chains also
        // starts with reset().
        this.styler.reset()
            .backgroundColor("#eceff4")
            .radius(this.marginDouble)
            .applyTo(this.backgroundLayout);
    }

    /**
     * Turns each RoleInfo into a JSONObject with fixed keys that the adapter reads back. idno
     * always comes from the current user, and the other fields come from the role.
     */
    private void loadRoles() {
        this.roles = new ArrayList<>();

        // getCaIndex must not return null, since equals is called on it for every role below.
        String loginId = this.currentUser.getCaIndex();
        List<RoleInfo> roleInfoList = RoleRepository.getInstance(this).getRoles();
        for (RoleInfo roleInfo : roleInfoList) {
            JSONObject role = new JSONObject();

            try {
                role.put("idno", this.currentUser.getIdno());
                role.put("posid", roleInfo.getPosId());
                role.put("posname", roleInfo.getPosName());
                role.put("ca_index", roleInfo.getCaIndex());
                role.put("name", roleInfo.getName());

                role.put("schno", roleInfo.getSchNo());
                role.put("schname", roleInfo.getSchName());
                role.put("seyear", roleInfo.getSeYear());
                role.put("sesem", roleInfo.getSeSem());

                role.put("school_type", roleInfo.getSchoolType());
                role.put("role", roleInfo.getRole());

                role.put("stdname", roleInfo.getStdName());

                // loginChk marks the role whose ca_index equals the signed-in account's, the same
                // test that picks the initial selection.
                role.put("loginChk", loginId.equals(roleInfo.getCaIndex()));

                role.put("isHeader", false);
                role.put("type", "role");
                role.put("stdid", roleInfo.getStdId());
                role.put("stdclsname", roleInfo.getStdClsName());
                role.put("stdseatno", roleInfo.getStdSeatNo());

                role.put("domain", roleInfo.getDomain());
                role.put("domain_prefix", roleInfo.getDomainPrefix());
                role.put("pic", roleInfo.getPic());

                role.put("pro_classname", roleInfo.getProClassName());
                role.put("pro_classid", roleInfo.getProClassId());

                role.put("userid", roleInfo.getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.roles.add(role);

            // If more than one role matches the login id, the last match wins, e.g. matches at
            // positions 0 and 2 leave selectedPosition at 2.
            if (loginId.equals(roleInfo.getCaIndex())) {
                this.selectedPosition = this.roles.size() - 1;
            }
        }

        // Created only after roles is filled; the adapter keeps no copy and reads the field
        // itself.
        RoleAdapter roleAdapter = new RoleAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(roleAdapter);
    }

    private void bindViews() {
        this.backgroundLayout = findViewById(R.id.backgroundLayout);
        this.recyclerView = findViewById(R.id.recyclerView);

        this.cancelBtn = findViewById(R.id.cancelBtn);
        this.confirmBtn = findViewById(R.id.confirmBtn);
    }

    private void bindClicks() {
        this.cancelBtn.setOnClickListener(view -> SelectChangeRoleActivityV4.this.onCancel(view));
        this.confirmBtn.setOnClickListener(view -> SelectChangeRoleActivityV4.this.onConfirm(view));
    }

    /**
     * An inner class because it reads roles, selectedPosition, currentUser, styler and the margins
     * from the enclosing activity.
     */
    public class RoleAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public RoleAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return SelectChangeRoleActivityV4.this.roles.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Fills one row from its JSON. Role labels and second-line text depend on the "role"
            // value, and any JSONException leaves the row only partly bound.
            JSONObject roleData = SelectChangeRoleActivityV4.this.roles.get(position);
            RoleAdapter.RoleViewHolder roleHolder = (RoleAdapter.RoleViewHolder) holder;

            String ident = "";
            String seatNo;
            String className = "";
            String studentName = "";
            String studentId = "";

            try {
                String role = "";
                if (roleData.has("role")) {
                    role = roleData.optString("role");
                }

                String schoolName = "";
                if (roleData.has("schname")) {
                    schoolName = roleData.optString("schname");
                }

                String domainPrefix = roleData.optString("domain_prefix");
                String domain = roleData.optString("domain");
                boolean loginChk = false;
                if (roleData.has("loginChk")) {
                    // getBoolean is the one call here that can throw JSONException; the catch at
                    // the end of the method handles it.
                    loginChk = roleData.getBoolean("loginChk");
                }

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) roleHolder.itemLayout.getLayoutParams();
                // The first row gets no top gap, and every later row gets marginDouble run through
                // dpToPx.
                if (position == 0) {
                    layoutParams.topMargin = 0;
                } else {
                    layoutParams.topMargin = Math.round(ViewUtils.dpToPx(marginDouble, SelectChangeRoleActivityV4.this));
                }

                // The selected row gets a blue stroke and outline with no fill color set, and
                // other rows get a white fill. Both paths are needed because recycled holders keep
                // their old state.
                if (position == SelectChangeRoleActivityV4.this.selectedPosition) {
                    roleHolder.itemLayout.setSelected(true);
                    SelectChangeRoleActivityV4.this.styler.reset()
                        .radius(50)
                        .stroke(3, "#408ddd")
                        .outline(3, "#408ddd")
                        .padding(marginDouble, marginDouble, marginDouble, marginDouble)
                        .applyTo(roleHolder.itemLayout);
                } else {
                    roleHolder.itemLayout.setSelected(false);
                    SelectChangeRoleActivityV4.this.styler.reset()
                        .backgroundColor("#ffffff")
                        .radius(50)
                        .padding(marginDouble, marginDouble, marginDouble, marginDouble)
                        .applyTo(roleHolder.itemLayout);
                }

                // Always shows the signed-in user's name, not the role's own "name" key.
                roleHolder.nameView.setText(SelectChangeRoleActivityV4.this.currentUser.getName());

                String schCodeName = schoolName;
                // With domain_prefix "P" and school "School" the text becomes "(P) School", and an
                // empty prefix leaves just "School".
                if (domainPrefix.length() > 0) {
                    schCodeName = String.format("(%s) %s", domainPrefix, schCodeName);
                }

                roleHolder.schView.setText(schCodeName);


                // Reset for every bind because the branches below may hide the label, and a
                // recycled holder would otherwise keep it hidden.
                roleHolder.roleView.setVisibility(View.VISIBLE);

                // A parent row shows the child's class, seat and name, e.g. class "3A", seat "12"
                // and student "S" give "3A 12號 S", and loads the photo by stdid.
                if (role.equals("par")) {
                    if (roleData.has("stdname")) {
                        studentName = roleData.optString("stdname");
                    }
                    if (roleData.has("stdid")) {
                        studentId = roleData.optString("stdid");
                    }

                    ident = "家長";
                    seatNo = roleData.optString("stdseatno");
                    className = roleData.optString("stdclsname");

                    String subName = String.format("%s %s號 %s", className, seatNo, studentName);
                    roleHolder.clsView.setText(subName);

                    String schoolNo = roleData.optString("schno");

                    // stdid stays null when the value is empty or not a number, and null is what
                    // PhotoLoader then receives.
                    Integer stdid = null;
                    try {
                        stdid = Integer.parseInt(studentId);
                    } catch(NumberFormatException nfe) {}

                    PhotoLoader.loadStudentPhoto(roleHolder.picView, domain, schoolNo, stdid);
                }
                else if (role.equals("std")) {
                    ident = "學生";
                    String schoolNo = roleData.optString("schno");
                    seatNo = roleData.optString("stdseatno");
                    className = roleData.optString("stdclsname");
                    String userNo = roleData.optString("userid");

                    Integer userid = null;
                    try {
                        userid = Integer.parseInt(userNo);
                    } catch(NumberFormatException nfe) {}

                    String subName = String.format("%s %s號", className, seatNo);
                    roleHolder.clsView.setText(subName);

                    PhotoLoader.loadStudentPhoto(roleHolder.picView, domain, schoolNo, userid);
                }
                else if (role.equals("sol")) {
                    // hide role in list, will show job name under the user name
                    roleHolder.roleView.setVisibility(View.GONE);

                    String schoolNo = roleData.optString("schno");
                    String userNo = roleData.optString("userid");
                    String jobName = "";
                    if (roleData.has("posname")) {
                        jobName = roleData.optString("posname");
                    }

                    Integer userid = null;
                    try {
                        userid = Integer.parseInt(userNo);
                    } catch(NumberFormatException nfe) {}

                    roleHolder.clsView.setText(jobName);

                    PhotoLoader.loadSolPhoto(roleHolder.picView, domain, schoolNo, userid);
                }
                else {
                    // Only "sch" gets a visible label, and any other role value hides it. Both
                    // paths show the job name and load a teacher photo.
                    if (role.equals("sch")) {
                        ident = "教師";
                    }
                    else {
                        roleHolder.roleView.setVisibility(View.GONE);
                        ident = "";
                    }

                    String schoolNo = roleData.optString("schno");
                    String userNo = roleData.optString("userid");
                    String jobName = "";
                    if (roleData.has("posname")) {
                        jobName = roleData.optString("posname");
                    }
                    String proJobName = roleData.optString("pro_classname");
                    String proJobId = roleData.optString("pro_classid");

                    // Appends the pro class in brackets: pro_classname first, else the name looked
                    // up from pro_classid, else the raw id, e.g. job "Job", no name, id "301" with
                    // no lookup hit gives "Job(301)".
                    if (!StringUtil.isBlank(proJobName)) {
                        jobName = String.format("%s(%s)", jobName, proJobName);
                    }
                    else if(!StringUtil.isBlank(proJobId)){

                        String jobNameLookup = ClassNameLookup.getInstance().getClassName(proJobId);
                        if (!StringUtil.isBlank(jobNameLookup)) {
                            jobName = String.format("%s(%s)", jobName, jobNameLookup);
                        }
                        else {
                            jobName = String.format("%s(%s)", jobName, proJobId);
                        }
                    }

                    Integer userid = null;
                    try {
                        userid = Integer.parseInt(userNo);
                    } catch(NumberFormatException nfe) {}

                    roleHolder.clsView.setText(jobName);

                    PhotoLoader.loadTeacherPhoto(roleHolder.picView, domain, schoolNo, userid);
                }

                // Styled on every bind, even when the label is hidden, so a recycled holder shows
                // the same look once it is visible again.
                roleHolder.roleView.setText(ident);
                roleHolder.roleView.setTextColor(Color.parseColor("#006396"));
                SelectChangeRoleActivityV4.this.styler.reset()
                    .radius(marginQuarter)
                    .stroke(1, "#006396")
                    .outline(1, "#006396")
                    .padding(1.0f, 1.0f, marginHalf, marginHalf)
                    .applyTo(roleHolder.roleView);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the item itself. The
            // layout params must be RecyclerView.LayoutParams for the cast in onBindViewHolder.
            View view = this.inflater.inflate(R.layout.activity_role_manager_item_v4, parent, false);
            return new RoleAdapter.RoleViewHolder(view);
        }

        /**
         * Holds the row views and the click handler that moves the selection.
         */
        class RoleViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            AlleTextView nameView;
            AlleTextView roleView;
            AlleTextView clsView;
            AlleTextView schView;
            RoundedImageView picView;

            RoleViewHolder(View itemView) {
                super(itemView);
                this.itemLayout = itemView.findViewById(R.id.layout);
                this.nameView = itemView.findViewById(R.id.nameText);
                this.roleView = itemView.findViewById(R.id.roleText);
                this.clsView = itemView.findViewById(R.id.clsText);
                this.schView = itemView.findViewById(R.id.schText);
                this.picView = itemView.findViewById(R.id.picView);

                this.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the row that is already selected does nothing.
                        if (SelectChangeRoleActivityV4.this.selectedPosition == RoleViewHolder.this.getBindingAdapterPosition()) {
                            return;
                        }

                        SelectChangeRoleActivityV4.this.selectedPosition = RoleViewHolder.this.getBindingAdapterPosition();

                        // Rebinds every row, so the old highlight is cleared and the new one drawn
                        // in a single pass.
                        RoleAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is styled before setContentView, and initData runs after it because its
        // lookups need the inflated layout.
        super.onCreate(savedInstanceState);

        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.applyStatusBarStyle(this, true);

        setContentView(R.layout.activity_select_change_role_v4);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event closes the screen, the same as cancel; returning true
        // consumes it, and repeated events go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            closeActivity();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
