/*
 * Shows the signed-in user's roles as a selectable list and returns the chosen index to the
 * caller. onCreate sets the layout and calls setupViews, which reads the current profile, finds
 * and styles the views, and builds one JSON object per role from RoleRepository. The nested
 * adapter draws each row from that JSON list and highlights the row at selectedPosition; tapping a
 * row moves that index and redraws the list. Confirm sends the index plus every role as a JSON
 * string back through setResult, while cancel and the back key only finish.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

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

import base.BaseActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import model.RoleInfo;
import model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import photo.PhotoLoader;

import account.AccountManager;
import data.ClassNameLookup;
import data.RoleRepository;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.ViewStyler;
import app.util.ViewUtils;

//選擇角色
public class SelectChangeRoleActivityV3 extends BaseActivity {

    /**
     * Created in applyStyles and reused by the adapter for every row shape, so it must exist
     * before the first bind.
     */
    private ViewStyler styler;
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    private LinearLayout backgroundLayout;
    private RecyclerView recyclerView;
    private AlleTextView cancelButton;
    private AlleTextView confirmButton;

    private int maxListHeight = 250;
    private UserProfile userProfile;
    /**
     * Declared raw; loadRoles fills it only with JSONObject values, and the adapter and
     * onConfirmClick cast its elements back to that type.
     */
    private List roles = new ArrayList<>();
    /**
     * Index into roles of the highlighted row, or -1 when no role matched the profile's ca index
     * and the user has not tapped a row yet.
     */
    private int selectedPosition = -1;

    /**
     * Used by cancel, confirm and back; only confirm calls setResult first, so the other two leave
     * the default cancelled result.
     */
    private void close() {
        SelectChangeRoleActivityV3.this.finish();
    }

    /**
     * The user profile must be loaded before loadRoles. Views must be found before they are styled or
     * given listeners.
     */
    private void setupViews() {
        AccountManager accountMgr = AccountManager.getInstance(this);
        userProfile = accountMgr.getCurrentUser();

        findViews();
        applyStyles();
        bindListeners();

        loadRoles();
    }

    private void onCancelClick(View view) {
        close();
    }

    /**
     * The returned index refers to the order of roleList, which is the same order the rows were
     * shown in.
     */
    private void onConfirmClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("selectPosition", selectedPosition);

        // Each role is sent as its full JSON text, not just an id, so the caller can rebuild every
        // field.
        ArrayList<String> idArray = new ArrayList<>();
        for (JSONObject role : (List<JSONObject>) roles) {
            idArray.add(role.toString());
        }
        intent.putStringArrayListExtra("roleList", idArray);

        setResult(Activity.RESULT_OK, intent);
        close();
    }

    /**
     * Must run after findViews, since the background shape is drawn into backgroundLayout.
     */
    private void applyStyles() {
        styler = ViewStyler.from(this);

        marginQuarter = styler.getDimen(R.dimen.margin_quarter);
        marginHalf = styler.getDimen(R.dimen.margin_half);
        margin = styler.getDimen(R.dimen.margin);
        marginPlusHalf = styler.getDimen(R.dimen.margin_plus_half);
        marginDouble = styler.getDimen(R.dimen.margin_double);

        styler.newShape()
                .solid("#eceff4")
                .cornerRadius(marginDouble)
                .into(backgroundLayout);
    }

    private void loadRoles() {
        // A fresh list replaces any earlier one, so calling this again never duplicates rows.
        roles = new ArrayList<JSONObject>();

        // init roles
        String currentCaIndex = userProfile.getCurrentCaIndex();
        List<RoleInfo> currentRoles = RoleRepository.of(this).getRoles();
        for (RoleInfo role : currentRoles) {
            JSONObject json = new JSONObject();
            try {
                json.put("idno", userProfile.getIdNo());
                json.put("posid", role.getPosId());
                json.put("posname", role.getPosName());
                json.put("ca_index", role.getCaIndex());
                json.put("name", role.getName());
                json.put("schno", role.getSchNo());
                json.put("schname", role.getSchName());
                json.put("seyear", role.getSeYear());
                json.put("sesem", role.getSeSem());
                json.put("school_type", role.getSchoolType());
                json.put("role", role.getRole());
                json.put("stdname", role.getStdName());
                // Requires the user profile's current ca index to be non-null. Exactly the roles
                // matching it get loginChk true.
                json.put("loginChk", currentCaIndex.equals(role.getCaIndex()));
                json.put("isHeader", false);
                json.put("type","role");

                json.put("stdid", role.getStdId());
                json.put("stdclsname", role.getStdClsName());
                json.put("stdseatno", role.getStdSeatNo());
                json.put("domain", role.getDomain());
                json.put("domain_prefix", role.getDomainPrefix());
                json.put("pic", role.getPic());
                json.put("pro_classname", role.getProClassName());
                json.put("pro_classid", role.getProClassId());

                json.put("userid", role.getUserId());

            } catch (JSONException e) {
                // The object is still added after the exception, so each row index keeps matching
                // its position in the repository's list.
                e.printStackTrace();
            }
            roles.add(json);

            // When several roles share the current ca index, the last one wins, because later
            // matches overwrite the index.
            if (currentCaIndex.equals(role.getCaIndex())) {
                selectedPosition = roles.size() - 1;
            }
        }

        // The adapter is attached only after roles is complete, so the first layout pass already
        // sees every row.
        RoleListAdapter adapter = new RoleListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void findViews() {
        backgroundLayout = findViewById(R.id.backgroundLayout);
        recyclerView = findViewById(R.id.recyclerView);
        cancelButton = findViewById(R.id.cancelBtn);
        confirmButton = findViewById(R.id.confirmBtn);
    }

    /**
     * Both buttons go through close(), so any exit runs the same finish path.
     */
    private void bindListeners() {
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.applyStatusBarStyle(this, true);
        // The layout must be set before setupViews, because findViews looks up views in it.
        setContentView(R.layout.activity_select_change_role_v3);

        this.setupViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press closes the screen and is consumed. Repeats from a
        // held key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inner, non-static class: it reads roles, selectedPosition, styler, the margins and
     * userProfile straight from the activity.
     */
    public class RoleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public RoleListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Counts the list the activity holds, so replacing roles needs notifyDataSetChanged to
            // keep the view in step.
            return roles.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder0, int listPosition) {
            // The cast to RoleViewHolder holds because onCreateViewHolder makes no other holder
            // type.
            JSONObject data = (JSONObject) roles.get(listPosition);
            RoleViewHolder holder = (RoleViewHolder)holder0;

            try {
                // Both default to empty, so a missing key gives a blank school line and falls
                // through to the generic role branch.
                String role = "";
                String schName = "";

                if (data.has("role")) {
                    role = data.optString("role");
                }
                if (data.has("schname")) {
                    schName = data.optString("schname");
                }

                String prefix = data.optString("domain_prefix");
                String domain = data.optString("domain");

                if (data.has("loginChk")) {
                    data.getBoolean("loginChk");
                }

                // The cast works because the item is inflated with the RecyclerView as parent,
                // which gives it RecyclerView layout params.
                ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.layout.getLayoutParams();

                // The first row gets no top margin, so the gap appears only between rows.
                if (listPosition == 0) {
                    layoutParams.topMargin = 0;
                } else {
                    layoutParams.topMargin = Math.round(ViewUtils.dpToPx(marginDouble, SelectChangeRoleActivityV3.this));
                }

                // Recycled views keep their old state, so both branches set selection and
                // background on every bind. The selected row gets blue top and bottom strokes and
                // no white fill.
                if (listPosition == selectedPosition) {
                    holder.layout.setSelected(true);

                    styler.newShape()
                            .cornerRadius(50)
                            .strokeTop(3, "#408ddd")
                            .strokeBottom(3, "#408ddd")
                            .cornerRadii(marginDouble, marginDouble, marginDouble, marginDouble)
                            .into(holder.layout);
                } else {
                    holder.layout.setSelected(false);

                    styler.newShape()
                            .solid("#ffffff")
                            .cornerRadius(50)
                            .cornerRadii(marginDouble, marginDouble, marginDouble, marginDouble)
                            .into(holder.layout);
                }

                // Every row shows the profile's display name, not the role's own name field.
                String name = userProfile.getDisplayName();
                holder.nameText.setText(name);

                // With prefix "A" and school "X" the line reads "(A) X". An empty prefix leaves
                // the school name unchanged.
                if (prefix.length() > 0)
                    schName = String.format("(%s) %s", prefix, schName);

                holder.schText.setText(schName);
                // Made visible again on every bind, because some branches below hide it and a
                // recycled row would otherwise stay hidden.
                holder.roleText.setVisibility(View.VISIBLE);

                // The stored role code picks the label, the second text line and the kind of photo
                // lookup. The codes par, std and sol each have a branch; any other code uses the
                // teacher layout.
                if (role.equals("par")) {
                    String stdName = "";
                    String stdId = "";

                    if(data.has("stdname"))
                        stdName = data.optString("stdname");

                    if(data.has("stdid"))
                        stdId = data.optString("stdid");

                    role = "家長";

                    String stdClsName = data.optString("stdclsname");
                    String stdSeatNo = data.optString("stdseatno");
                    // For example class "3A", seat "12" and name "N" gives "3A 12號 N". Missing
                    // fields come through as empty strings from optString.
                    String cls = String.format("%s %s號 %s", stdClsName, stdSeatNo, stdName);
                    String photoDomain = data.optString("schno");

                    holder.clsText.setText(cls);
                    // For parent rows a missing or non-numeric stdid passes null to the photo
                    // loader.
                    Integer stdIdValue = null;
                    try {
                        stdIdValue = Integer.parseInt(stdId);
                    } catch (NumberFormatException e) {
                    }
                    PhotoLoader.loadStudentPhoto(holder.picView, domain, photoDomain, stdIdValue);
                } else if (role.equals("std")) {
                    String schNo = data.optString("schno");
                    String stdSeatNo = data.optString("stdseatno");
                    String stdClsName = data.optString("stdclsname");

                    // photo
                    Integer userId = null;
                    try {
                        userId = Integer.parseInt(data.optString("userid"));
                    } catch (NumberFormatException e) {
                    }

                    role = "學生";
                    String cls = String.format("%s %s號", stdClsName, stdSeatNo);
                    holder.clsText.setText(cls);
                    PhotoLoader.loadStudentPhoto(holder.picView, domain, schNo, userId);
                } else if (role.equals("sol")) {
                    holder.roleText.setVisibility(View.GONE);
                    role = "";

                    // photo
                    String schNo = data.optString("schno");
                    String posName = data.has("posname") ? data.optString("posname") : "";
                    Integer userId = null;
                    try {
                        userId = Integer.parseInt(data.optString("userid"));
                    } catch (NumberFormatException e) {
                    }

                    holder.clsText.setText(posName);
                    PhotoLoader.loadStaffPhoto(holder.picView, domain, schNo, userId);
                } else {
                    // Only the code "sch" gets the teacher label. Every other unmatched code hides
                    // the label but still uses this layout and the teacher photo.
                    if (role.equals("sch")) {
                        role = "教師";
                    } else {
                        holder.roleText.setVisibility(View.GONE);
                        role = "";
                    }

                    String photoDomain = data.optString("schno");
                    String posName = data.has("posname") ? data.optString("posname") : "";
                    String classNames = data.optString("pro_classname");
                    String classIds = data.optString("pro_classid");

                    // Class names win over class ids. For position "P" with names "C" the line is
                    // "P(C)". With only ids "12" and no lookup result it becomes "P(12)".
                    if (!StringUtil.isBlank(classNames)) {
                        posName = String.format("%s(%s)", posName, classNames);
                    } else if (!StringUtil.isBlank(classIds)) {
                        String classNameFromId = ClassNameLookup.getInstance().getClassName(classIds);
                        posName = String.format("%s(%s)", posName, !StringUtil.isBlank(classNameFromId) ? classNameFromId : classIds);
                    }

                    // As in the other branches, a missing or non-numeric userid leaves null for
                    // the photo loader.
                    Integer userId = null;
                    try {
                        userId = Integer.parseInt(data.optString("userid"));
                    } catch (NumberFormatException e) {
                    }
                    holder.clsText.setText(posName);
                    PhotoLoader.loadTeacherPhoto(holder.picView, domain, photoDomain, userId);
                }

                // Set after the branches, because they may have replaced the code with a label or
                // with an empty string.
                holder.roleText.setText(role);

                holder.roleText.setTextColor(Color.parseColor("#006396"));
                // The tag is styled on every bind, even when a branch has hidden it.
                styler.newShape()
                        .cornerRadius(marginQuarter)
                        .strokeTop(1, "#006396")
                        .strokeBottom(1, "#006396")
                        .cornerRadii(1, 1, marginHalf, marginHalf)
                        .into(holder.roleText);

            } catch (JSONException e) {
                // A failure here stops the rest of the bind, so the row can keep what a recycled
                // view showed before.
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false attaches the view later through RecyclerView while still taking layout
            // params from the parent.
            View view = inflater.inflate(R.layout.activity_role_manager_item_v3, parent, false);

            return new RoleViewHolder(view);
        }

        class RoleViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView nameText;
            AlleTextView roleText;
            AlleTextView clsText;
            AlleTextView schText;
            RoundedImageView picView;

            RoleViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);

                nameText = itemView.findViewById(R.id.nameText);
                roleText = itemView.findViewById(R.id.roleText);
                clsText = itemView.findViewById(R.id.clsText);
                schText = itemView.findViewById(R.id.schText);
                picView = itemView.findViewById(R.id.picView);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row that is already selected does nothing, which avoids a
                        // needless redraw.
                        if (selectedPosition == getBindingAdapterPosition()) return;
                        selectedPosition = getBindingAdapterPosition();
                        // Redraws every row so the old selection loses its strokes and the new one
                        // gains them, since the code does not track which row to update.
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
