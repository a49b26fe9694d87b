/*
 * Manages a list of pickup places held on the server: it loads them, draws each as a colored tag
 * with an on/off checkbox, and lets the user add a place or switch one on or off. Every request
 * goes through ApiClient with this activity as the ApiCallback, and onApiSuccess branches on the
 * request name ("getPlace", "newPlace", "setPlace"). When an add or status reply reaches
 * onApiSuccess it calls loadPlaces again, so the rows show a fresh server read rather than local
 * edits. The progress dialog also acts as a busy flag: it is shown for loads and adds, dismissed
 * on their replies or on any error, and the add dialog ignores clicks while it is visible.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;
import app.core.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import network.ApiClient;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class PickupSettingPlace extends BaseActivity implements ApiCallback {
	/**
	 * Simple class name used as the log tag, taken as the text after the last dot:
	 * "tw.com.gartavan.app.scss12.schapp.models.pickup.PickupSettingPlace" becomes
	 * "PickupSettingPlace".
	 */
	private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") +1);

	private GlobalConfig config;
	private UserProfile user;
    private ProgressDialog progressDialog;

	private AlleTextView emptyText;
    private RecyclerView recyclerView;
    private PlaceAdapter adapter;
    /**
     * Six colors given in turn to active places by showPlaces; inactive places get grey instead
     * and do not use up a slot.
     */
    final private String[] colorList = new String[]{
            "#428AC7",
            "#2BC193",
            "#F4B60E",
            "#AE7DE8",
            "#ED77A9",
            "#FC9835"
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalConfig.getInstance().addActivity(this);
		
		setContentView(R.layout.activity_pickup_setting_place);

		init();
	}
	
	/**
	 * config and progressDialog are set before loadPlaces, which uses both to show the spinner and
	 * build the request; the reply is handled later in onApiSuccess, where showPlaces hands the
	 * list to the adapter created below.
	 */
	private void init() {
		config = GlobalConfig.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

		bindViews();
		setupNavigationBar();
		setupEmptyState();

		loadPlaces();

        adapter = new PlaceAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

	}
	
	public void goBack() {
		finish();
	}


	private void bindViews() {

		recyclerView = findViewById(R.id.recyclerView);
		emptyText = findViewById(R.id.nodata);

	}


	private void setupEmptyState() {
    }


	public void openAddDialog(){
	    showAddPlaceDialog();
    }

	private void setupNavigationBar() {
		Resources res = getResources();
        // getDimension returns the value in pixels; it is used as the right margin of the add
        // icon.
        float rightPadding = res.getDimension(R.dimen.margin_plus_half);

        NavigationBar navigation = NavigationBar.createDefault();

		View.OnClickListener onBackClick = new View.OnClickListener() {
			public void onClick(View v) {

				onBackClick(v);
			}
		};

		View.OnClickListener onAddClick = new View.OnClickListener() {
            public void onClick(View v) {

                onAddClick(v);
            }
        };

		ImageView backView = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClick);
        ImageView addView = NavigationBar.createImageView(this, R.drawable.icon_plus, null, null, Color.WHITE, onAddClick);


		navigation.setTitleText("設定接送地點");
		navigation.addLeftView(backView);

        navigation.addRightViewWithMargin(addView, rightPadding);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
		if (fragment == null) {
			transaction.add(R.id.modeltopLayout, navigation);
		}else{
			transaction.replace(R.id.modeltopLayout, navigation);
		}
		transaction.commit();
	}

    private void onBackClick(View v) {
        goBack();
    }

    private void onAddClick(View v) {
	    openAddDialog();
    }

    /**
     * Builds a dialog with two text fields. Confirm sends a newPlace request only when both fields
     * are non-empty; otherwise it just closes.
     */
    private void showAddPlaceDialog() {
	    View view = LayoutInflater.from(this).inflate(R.layout.dialog_pickup_setting_place,null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(true);
        b.setView(view);
        final AlertDialog d = b.create();

        final EditText subnameEdit = view.findViewById(R.id.subnameEdit);
        final EditText nameEdit = view.findViewById(R.id.nameEdit);
        final AlleTextView cancelText = view.findViewById(R.id.cancelText);
        final AlleTextView confirmText = view.findViewById(R.id.confirmText);

        // set listeners
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons do nothing while the progress dialog is showing, so a second add
                // cannot start on top of a running load or add.
                if (progressDialog.isShowing()) {
                    return;
                }

                switch (v.getId()) {
                    case R.id.cancelText:
                        d.dismiss();
                        break;

                    case R.id.confirmText:

                        String subname = subnameEdit.getText().toString();
                        String name = nameEdit.getText().toString();

                        // Only exact empty strings are rejected; text made of spaces passes, since
                        // nothing is trimmed. addPlace takes name first, then subname.
                        if (!subname.equals("") && !name.equals("")) {
                            addPlace(name,subname);
                        }

                        // The dialog closes on confirm whether or not a request was sent.
                        d.dismiss();
                        break;
                }
            }
        };
        cancelText.setOnClickListener(onClickListener);
        confirmText.setOnClickListener(onClickListener);

        // show
        d.show();
    }



	/**
	 * Not cancelable: it stays until the positive button is pressed, which has no listener and
	 * only closes it.
	 */
	private void showMessageDialog(String title, String message) {

        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }


    @Override
    public void onApiSuccess(JSONArray response, String API, JSONObject extras) {
	    // API is the request name given to ApiClient and selects the branch below; extras may
	    // carry a "msg" that is shown on failure.
	    AppLog.debug(logTag,"ApiName = "+API+" para = "+response+" extra = "+extras);
        switch (API) {
            case "getPlace":
            	// Ends the spinner started by loadPlaces. The empty-state text is visible only
            	// when the array has zero length.
            	progressDialog.dismiss();
            	if (response.length() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                }else{
                    emptyText.setVisibility(View.GONE);
                }
            	showPlaces(response);
                break;

            case "setPlace":
                // Success means the first object's "value" is above zero; a missing value reads as
                // 0 and counts as failure. There is no dismiss here because updatePlaceStatus
                // shows no spinner; loadPlaces below shows one, and the getPlace reply dismisses
                // it.
                if (response.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                } else {
                    if (extras.has("msg")) {
                        showMessageDialog("提示", extras.optString("msg"));
                    } else {
                        Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                loadPlaces();
                break;

            case "newPlace":
                // Dismisses the spinner from addPlace before loadPlaces shows it again for the
                // reload.
                progressDialog.dismiss();
                if (response.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                } else {
                    if (extras.has("msg")) {
                        showMessageDialog("提示", extras.optString("msg"));
                    } else {
                        Toast.makeText(this, "新增失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                loadPlaces();
                break;
        }
    }

    /**
     * Adds a colorCode to each item in place and passes the list to the adapter. Example: statuses
     * "1", "2", "1" give #428AC7, #b5b5b5, #2BC193, because cc advances only for active items; the
     * seventh active place wraps back to #428AC7 (6 % 6 = 0).
     */
    private void showPlaces(JSONArray response) {

        List<JSONObject> list = new ArrayList<>();

        int cc = 0;
        for (int i = 0; i < response.length(); i++) {
            JSONObject item = response.optJSONObject(i);


            // A missing status becomes "", which counts as inactive.
            String status = item.has("status") ? item.optString("status"):"";

            try {
                if (status.equals("1")) {
                    // active places cycle through the color list
                    item.put("colorCode", colorList[cc % colorList.length]);
                    cc++;
                } else {
                    item.put("colorCode", "#b5b5b5");
                }
            } catch (JSONException e) {
                // The item is still listed when the put fails; the adapter then falls back to grey
                // for it.
                e.printStackTrace();
            }

            list.add(item);
        }
        adapter.setPlaces(list);
    }

    @Override
    public void onApiError(JSONObject error, String API) {
        // Any error dismisses the spinner if one is up and shows the message in a dialog.
        try {
            progressDialog.dismiss();
            String msg = getString(R.string.unkoown_error);
            if (error.has("message")) {
                msg = error.getString("message");
            }
            // Keeps only the text after the first colon: "E01:Server busy" becomes "Server busy".
            // With no colon, indexOf gives -1, so the substring starts at 0 and the whole message
            // stays.
            msg = msg.substring(msg.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches all places. The spinner shown here stays up until the getPlace branch of
     * onApiSuccess or onApiError dismisses it.
     */
    protected void loadPlaces() {

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "getPlace");
            new ApiClient(PickupSettingPlace.this).getData("getPlace", config.getTargetUrlBase(), para, config.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a new place; the reply comes back to onApiSuccess under "newPlace".
     */
    protected void addPlace(String name, String subname) {

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "newPlace");
            para.put("name", name);
            para.put("subname", subname);
            new ApiClient(PickupSettingPlace.this).postData("newPlace", config.getTargetUrlBase(), para, config.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends status "1" (checked) or "2" (unchecked) for the place id through updateData, with no
     * spinner. The reply arrives as "setPlace" and triggers a reload.
     */
    protected void updatePlaceStatus(int id, String status) {

        try {
            JSONObject para = new JSONObject();
            para.put("method", "setPlace");
            para.put("id", id);
            para.put("status", status);
            new ApiClient(PickupSettingPlace.this).updateData("setPlace", config.getTargetUrlBase(), para, config.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Binds place JSON objects to rows. places starts as the empty list from init and is swapped
     * whole by setPlaces with the list built in showPlaces, so getItemCount never sees null.
     */
    public class PlaceAdapter extends RecyclerView.Adapter {

	    public PlaceAdapter(Context context, List<JSONObject> list){
	        inflater = LayoutInflater.from(context);
	        this.places = list;
        }

        public void setPlaces(List<JSONObject> places) {
	        this.places = places;

            AppLog.debug(logTag, "list = " + places);


	        // The whole list is replaced, so every row is bound again.
	        notifyDataSetChanged();
        }

        class PlaceViewHolder extends RecyclerView.ViewHolder {

            AlleTextView tagText;
            AlleTextView nameText;
            CheckBox checkBox;


            PlaceViewHolder(View itemView) {
                super(itemView);

                tagText = itemView.findViewById(R.id.tagText);
                nameText = itemView.findViewById(R.id.nameText);
                checkBox = itemView.findViewById(R.id.checkBox);

            }
        }

        private final LayoutInflater inflater;
        private List<JSONObject> places;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_pickup_setting_place_item, parent, false);
            return new PlaceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            JSONObject item = places.get(position);

            final PlaceViewHolder placeViewHolder = (PlaceViewHolder)holder;

            final int id = item.optInt("id");
            final String name = item.has("name")?item.optString("name"):"";
            final String subname = item.has("subname")?item.optString("subname"):"";
            final String status = item.has("status")?item.optString("status"):"";
            // Items from showPlaces carry a colorCode; grey is the fallback for an item whose put
            // failed.
            final String colorCode = item.has("colorCode")?item.optString("colorCode"):"#b5b5b5";

            // A new outline drawable on each bind, with a 2-pixel stroke and 3-pixel corners in
            // the place color; the tag text takes the same color.
            final GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(3);
            drawable.setStroke(2, Color.parseColor(colorCode));
            placeViewHolder.tagText.setBackground(drawable);
            placeViewHolder.tagText.setTextColor(Color.parseColor(colorCode));

            // A one-character subname is padded with two spaces on each side, so "A" becomes "  A
            // " and gets a wider tag box.
            if (subname.length() == 1) {
                placeViewHolder.tagText.setText(String.format("  %s  ", subname));
            } else {
                placeViewHolder.tagText.setText(subname);
            }
            placeViewHolder.nameText.setText(name);

            // Only status "1" shows as checked; any other value, including "", shows as off.
            if (status.equals("1")) {
                placeViewHolder.checkBox.setChecked(true);
                placeViewHolder.checkBox.setText("開啟");
                placeViewHolder.checkBox.setTextColor(Color.parseColor("#42c7a3"));
            } else {
                placeViewHolder.checkBox.setChecked(false);
                placeViewHolder.checkBox.setText("關閉");
                placeViewHolder.checkBox.setTextColor(Color.parseColor("#989898"));
            }

            // set listeners
            placeViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (placeViewHolder.checkBox.isChecked()) {
                        updatePlaceStatus(id, "1");
                    } else {
                        updatePlaceStatus(id, "2");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.places.size();
        }
    }
}
