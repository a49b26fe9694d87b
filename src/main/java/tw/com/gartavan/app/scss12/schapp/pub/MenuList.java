package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;
import app.core.ActionHandler;
import app.core.GlobalConfig;
import model.UserProfile;
import tw.com.ischool.ntpc.R;

/**
 * The homepages' side menu: a header with the school's name and the user's position over the
 * modules that setProgList gives and the fixed entries 關於, 操作說明, 設定 and 登出. A tap goes to
 * the host activity's ActionHandler.onAction(type, item, -1): "prog" with the module's object, or
 * "about", "guide", "setting", "logout" with an empty object. The custom homepages' menus extend it
 * with their own views and use the fields below.
 */
public class MenuList extends Fragment {

    protected Context context;
    protected GlobalConfig globalConfig;
    protected ActionHandler actionHandler;
    /** The signed-in user (two names). */
    protected UserProfile account;
    protected UserProfile user;
    protected String schoolName = "";
    protected String positionName = "";
    /** The entries, JSONObjects with "type" and "name" (modules: "prog_name"). */
    protected List menuList = new ArrayList();
    /** Whether a folding menu shows its module entries (two names). */
    protected boolean isExpanded;
    protected boolean expanded;

    private TextView titleView;
    private TextView positionView;
    private LinearLayout itemsLayout;

    public MenuList() {
    }

    public MenuList(Context context, GlobalConfig globalConfig) {
        this.context = context;
        this.globalConfig = globalConfig;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        globalConfig = GlobalConfig.getInstance();
        if (context instanceof ActionHandler) {
            actionHandler = (ActionHandler) context;
        }
        account = AccountManager.getInstance().getUserProfile();
        user = account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);
        titleView = view.findViewById(R.id.menuTitle);
        positionView = view.findViewById(R.id.menuPosition);
        itemsLayout = view.findViewById(R.id.menuItems);
        showMenu();
        return view;
    }

    private void showMenu() {
        if (itemsLayout == null) {
            return;
        }
        titleView.setText(schoolName);
        positionView.setText(positionName);
        itemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(itemsLayout.getContext());
        for (Object entry : menuList) {
            JSONObject item = (JSONObject) entry;
            String type = item.optString("type");
            TextView row = (TextView) inflater.inflate(R.layout.fragment_menu_list_item, itemsLayout, false);
            row.setText(type.equals("prog") ? item.optString("prog_name") : item.optString("name"));
            if (type.equals("logout")) {
                row.setTextColor(Color.parseColor("#E33333"));
            }
            row.setOnClickListener(v -> onItemClick(type, item));
            itemsLayout.addView(row);
        }
    }

    private void onItemClick(String type, JSONObject item) {
        if (actionHandler != null) {
            actionHandler.onAction(type, type.equals("prog") ? item : new JSONObject(), -1);
        }
    }

    /** The header's title: the school's name (or the app's name, a notice for visitors). */
    public void setTitle(String title) {
        schoolName = title == null ? "" : title;
        showMenu();
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setHeaderTitle(String title) {
        setTitle(title);
    }

    /** The header's second line: the user's position. */
    public void setPositionName(String name) {
        positionName = name == null ? "" : name;
        showMenu();
    }

    public void setSubtitle(String name) {
        setPositionName(name);
    }

    public void setPositionText(String name) {
        setPositionName(name);
    }

    public void setPosName(String name) {
        setPositionName(name);
    }

    public void setSubtitleText(String name) {
        setPositionName(name);
    }

    /** Lists the modules; the homepages' menus override this or setupMenuList. */
    public MenuList setProgList(JSONArray progs) {
        return setupMenuList(progs);
    }

    /** The modules (each "prog_name") then 關於, 操作說明, 設定, 登出. */
    public MenuList setupMenuList(JSONArray progs) {
        List list = new ArrayList();
        try {
            for (int i = 0; i < progs.length(); i++) {
                list.add(new JSONObject(progs.getJSONObject(i).toString()).put("type", "prog"));
            }
            list.add(new JSONObject().put("name", "關於").put("type", "about"));
            list.add(new JSONObject().put("name", "操作說明").put("type", "guide"));
            list.add(new JSONObject().put("name", "設定").put("type", "setting"));
            list.add(new JSONObject().put("name", "登出").put("type", "logout"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        menuList = list;
        showMenu();
        return this;
    }
}
