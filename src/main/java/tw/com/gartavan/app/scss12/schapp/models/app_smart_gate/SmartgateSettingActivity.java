/*
 * Shows a settings screen for a gate system as one RecyclerView with four collapsible sections:
 * cameras (name and IP), permanently allowed plates, a single permit switch, and gate display
 * settings (marquee text and a photo carousel). SmartgateViewModel owns the data. Each LiveData
 * change, section toggle or carousel edit toggle calls rebuildItems, which flattens the current
 * values into typed JSONObject rows and submits them to ChatListAdapter. Bind methods turn each
 * row type into views and wire clicks to dialogs. Every change the user confirms goes to a
 * view-model method rather than being applied locally. Photos from the camera or the gallery are
 * compressed, then uploaded through the view model.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import databinding.SmartgateSettingBinding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import base.BaseActivity;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import com.bumptech.glide.Glide;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import picker.PhotoPicker;

import camera.CameraCapture;

import org.json.JSONObject;

import dialogs.AddCameraDialog;
import dialogs.PlateDialog;

import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.viewmodel.SmartgateViewModel;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.CameraEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.GateConfigEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.ParkingPermitEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.PhotoEntity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity.PlateEntity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSession;

/**
 * Holds only UI state: expanded sections, carousel edit mode, the current photo list and the
 * pending camera file. The list rows are always rebuilt from the view model, except for the
 * marquee edit flag, which is set on an existing row.
 */
public class SmartgateSettingActivity extends BaseActivity {

    private SmartgateSettingBinding binding;
    private SmartgateViewModel viewModel;
    private AppSession session;

    // UI Helpers
    private ProgressDialog progressDialog;
    private CameraCapture photoHelper;
    private PhotoPicker imagePicker;
    private File cameraPhotoFile;

    // List
    private ChatListAdapter adapter;
    /**
     * Indexed by section number and parallel to sectionTitles, so both arrays must keep the same
     * length and order. Every section starts collapsed, so the first build shows only the four
     * headers.
     */
    private final boolean[] sectionExpanded = {false, false, false, false};
    private final String[] sectionTitles = {"車牌辨識主機設定", "永久通行車輛設定", "訪客申請設定", "門禁設定"};
    /**
     * Raw list of PhotoEntity read by bindPhotoCarousel. It is replaced, not mutated, each time
     * the gate config changes.
     */
    private List photoList = new ArrayList(); // photo
    /**
     * When true, the carousel shows a delete button on each photo and hides the add tile. It
     * survives rebuilds because rebuildItems copies it into the carousel row.
     */
    private boolean editMode=false;
    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires. The result is cast to Uri and passed to
     * handlePickedImage.
     */
    private final ActivityResultLauncher pickImageLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
            uri -> handlePickedImage((Uri) uri)
    );

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            binding = SmartgateSettingBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            initViews();
        }
    private void initViews() {
        session = AppSession.getInstance();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        photoHelper = new CameraCapture(this);
        imagePicker = new PhotoPicker(this);

        // Observers are registered before loadData is called. LiveData only delivers to them once
        // the activity is started, so the adapter created by setupRecyclerView below already
        // exists when rebuildItems first runs.
        viewModel = new ViewModelProvider(this).get(SmartgateViewModel.class);
        observeViewModel();
        viewModel.loadData();

        setupNavigationBar();
        setupRecyclerView();
    }
    private void observeViewModel() {
        viewModel.getLoading().observe(this, this::onLoadingChanged);
        viewModel.getCameras().observe(this, this::onCamerasChanged);
        viewModel.getPlates().observe(this, this::onPlatesChanged);
        viewModel.getPermits().observe(this, this::onPermitsChanged);
        viewModel.getGateConfig().observe(this, this::onGateConfigChanged);
        viewModel.getMessage().observe(this, this::showMessage);
    }
    /**
     * A null value counts as not loading. The dismiss is guarded, so a false value that arrives
     * while no dialog is shown does nothing.
     */
    private void onLoadingChanged(Boolean loading) {
        if (Boolean.TRUE.equals(loading)) {
            progressDialog.show();
        } else {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }
    /**
     * The camera, plate and permit callbacks ignore their argument. rebuildItems reads the current
     * value of every LiveData itself, so the rows come out the same whatever order the updates
     * arrive in.
     */
    private void onCamerasChanged(List cameras) {
        rebuildItems();
    }
    private void onPlatesChanged(List plates) {
        rebuildItems();
    }
    private void onPermitsChanged(ParkingPermitEntity permit) {
        rebuildItems();
    }
    private void onGateConfigChanged(GateConfigEntity config) {
        // Falls back to an empty list when the config or its photo list is null. bindPhotoCarousel
        // can then iterate without null checks and shows only the add tile.
        photoList = (config != null && config.getPhotoList() != null)
                ? config.getPhotoList() : new ArrayList<>();
        rebuildItems();
    }
    private void showMessage(String msg) {
        // A null message shows nothing, so only non-null values open a dialog.
        if (msg != null) {
            DialogBuilder.create(this)
                    .setTitle("提示")
                    .setMessage(msg)
                    .setPositiveButton("確定", null)
                    .show();
        }
    }
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.create();
        navigationBar.setLeftButton(NavigationBar.createIconButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> onBackClick(v)));
        navigationBar.setTitle("設定");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so recreating the activity never leaves two bars in the same container.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }
    private void setupRecyclerView() {
        // The type provider and the binder both read back from the adapter's own item list. They
        // work because the assignment finishes before any row is bound.
        adapter = new ChatListAdapter(this, new ChatListAdapter.ItemTypeProvider() {
            // Maps row type to layout: 0 header, 1 camera, 2 plate, 3 permit switch, 4 marquee, 5
            // photo carousel, 6 add button. Unknown types fall back to the add button layout.
            @Override public int getLayoutRes(int t) {
                switch (t) {
                    case 0: return R.layout.item_smartgate_section_header;
                    case 1: return R.layout.item_smartgate_camera;
                    case 2: return R.layout.item_smartgate_plate;
                    case 3: return R.layout.item_smartgate_switch;
                    case 4: return R.layout.item_smartgate_marquee;
                    case 5: return R.layout.item_smartgate_photo_carousel;
                    case 6: return R.layout.item_smartgate_add_button;
                    default: return R.layout.item_smartgate_add_button;
                }
            }
            @Override public int getItemViewType(int position) {
                List<JSONObject> items = adapter.getItems();
                // Positions past the end, and rows without a "type" key, are treated as add
                // buttons (type 6), which matches the layout fallback.
                if (position >= items.size()) return 6;
                return items.get(position).optInt("type", 6);
            }
        }, new ChatListAdapter.ItemBinder() {
            @Override public void bind(ChatViewHolder holder, JSONObject item, int position) {
                // Dispatches on the view type the adapter reports for the position, so a row's
                // binder matches the layout chosen for it. Type values without a case are left
                // unbound.
                switch (adapter.getItemViewType(position)) {
                    case 0: bindSectionHeader(holder, item); break;
                    case 1: bindCameraItem(holder, item); break;
                    case 2: bindPlateItem(holder, item); break;
                    case 3: bindPermitItem(holder, item); break;
                    case 4: bindMarqueeItem(holder, item, position); break;
                    case 5: bindPhotoCarousel(holder, item); break;
                    case 6: bindAddButton(holder, item); break;
                }
            }
        });

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
    }
    /**
     * Rebuilds the whole row list from scratch. Each section emits a header and, only when
     * expanded, its content: cameras plus an add footer, plates plus an add footer, one permit
     * switch row, or a marquee row and a carousel row. Example: with only the camera section open
     * and two cameras, the list is header, camera, camera, add button, then three headers, for
     * seven rows.
     */
    private void rebuildItems() {
        List<JSONObject> items = new ArrayList<>();

        for (int s = 0; s < sectionTitles.length; s++) {
            // Header
            JSONObject header = new JSONObject();
            try {
                header.put("type", 0);
                header.put("sectionIndex", s);
                header.put("title", sectionTitles[s]);
            } catch (Exception ignored) {}
            items.add(header);

            if (!sectionExpanded[s]) continue;

            switch (s) {
                case 0: { // cameras
                    List<CameraEntity> cameras = viewModel.getCameras().getValue();
                    // A null list gives no camera rows, but the add footer is still appended, so
                    // an empty section still offers the add button.
                    if (cameras != null) {
                        for (CameraEntity cam : cameras) {
                            JSONObject item = new JSONObject();
                            try {
                                item.put("type", 1);
                                // nullToEmpty keeps every field a string, so the binders'
                                // optString calls show empty text for missing values.
                                item.put("uuid", nullToEmpty(cam.getUuid()));
                                item.put("cameraName", nullToEmpty(cam.getCameraName()));
                                item.put("cameraIp", nullToEmpty(cam.getCameraIp()));
                            } catch (Exception ignored) {}
                            items.add(item);
                        }
                    }
                    // add button
                    items.add(createSectionFooter(0));
                    break;
                }
                case 1: { // plates
                    List<PlateEntity> plates = viewModel.getPlates().getValue();
                    if (plates != null) {
                        for (PlateEntity plate : plates) {
                            JSONObject item = new JSONObject();
                            try {
                                item.put("type", 2);
                                // If a plate has no uuid, this stores an empty string, and
                                // showPlateDialog then treats an edit of that plate as an add.
                                item.put("uuid", nullToEmpty(plate.getUuid()));
                                item.put("plateNo", nullToEmpty(plate.getPlateNo()));
                                item.put("plateName", nullToEmpty(plate.getPlateName()));
                                item.put("conUser", nullToEmpty(plate.getConUser()));
                                item.put("conTime", nullToEmpty(plate.getConTime()));
                                item.put("modUser", nullToEmpty(plate.getModUser()));
                                item.put("modTime", nullToEmpty(plate.getModTime()));
                            } catch (Exception ignored) {}
                            items.add(item);
                        }
                    }
                    // add button
                    items.add(createSectionFooter(1));
                    break;
                }
                case 2: { // permit
                    ParkingPermitEntity permit = viewModel.getPermits().getValue();
                    JSONObject item = new JSONObject();
                    try {
                        item.put("type", 3);
                        // Exactly one switch row is emitted even when no permit is loaded. In that
                        // case the uuid is empty and the switch shows off, because only a
                        // Boolean.TRUE permit value turns it on.
                        item.put("uuid", permit != null ? nullToEmpty(permit.getUuid()) : "");
                        item.put("permit", permit != null && Boolean.TRUE.equals(permit.getPermit()));
                    } catch (Exception ignored) {}
                    items.add(item);
                    break;
                }
                case 3: { // gate config
                    GateConfigEntity gate = viewModel.getGateConfig().getValue();
                    // marquee
                    JSONObject marqueeItem = new JSONObject();
                    try {
                        marqueeItem.put("type", 4);
                        // The marquee row gets a uuid and text only when a marquee exists. It
                        // never carries isEditMode, so any rebuild returns the marquee to display
                        // mode.
                        if (gate != null && gate.getMarqueeItem() != null) {
                            marqueeItem.put("uuid", nullToEmpty(gate.getMarqueeItem().getUuid()));
                            marqueeItem.put("text", nullToEmpty(gate.getMarqueeItem().getText()));
                        }
                    } catch (Exception ignored) {}
                    items.add(marqueeItem);

                    // photo carousel
                    JSONObject carouselItem = new JSONObject();
                    try {
                        carouselItem.put("type", 5);
                        // Copies the activity-level editMode into the row, so the carousel keeps
                        // its mode across rebuilds, unlike the marquee.
                        carouselItem.put("isEditMode", editMode);
                    } catch (Exception ignored) {}
                    items.add(carouselItem);

                    break;
                }
            }
        }
        // Hands the complete list to the adapter on every call, whether or not any row changed.
        adapter.submitList(items);
    }

    private void bindSectionHeader(ChatViewHolder holder, JSONObject item) {
        TextView tvTitle = (AlleTextView) holder.getView(R.id.tv_section_title);
        ImageView imgArrow = (ImageView) holder.getView(R.id.img_arrow);
        int sectionIndex = item.optInt("sectionIndex");

        tvTitle.setText(item.optString("title"));
        // The arrow is rotated 180 degrees for an expanded section and 0 for a collapsed one, read
        // from sectionExpanded at bind time.
        imgArrow.setRotation(sectionExpanded[sectionIndex] ? 180f : 0f);
        holder.itemView.setOnClickListener(v -> toggleSection(sectionIndex, v));
    }
    private void bindCameraItem(ChatViewHolder holder, JSONObject item) {
        TextView tvName = (AlleTextView) holder.getView(R.id.tv_camera_name);
        TextView tvIp = (AlleTextView) holder.getView(R.id.tv_camera_ip);
        ImageView imgDelete = (ImageView) holder.getView(R.id.img_delete);

        tvName.setText(item.optString("cameraName"));
        tvIp.setText(item.optString("cameraIp"));
        // The whole row is passed on so the confirmation dialog can show the camera name and the
        // delete call gets the uuid.
        imgDelete.setOnClickListener(v -> onDeleteCameraClick(item, v));
    }
    private void bindAddButton(ChatViewHolder holder, JSONObject item) {
        TextView tvAdd = (AlleTextView) holder.getView(R.id.tv_add);
        ShapeBuilder.create(this)
                .stroke(1, "#007CA3")
                .radius(10)
                .applyToView(tvAdd);

        int sectionIndex = item.optInt("sectionIndex");
        // Only camera footers carry sectionIndex 0. Any other index, which here is the plate
        // footer with 1, gets the plate add label and action.
        if (sectionIndex == 0) {
            tvAdd.setText("＋ 新增主機");
            holder.itemView.setOnClickListener(v -> onAddCameraClick(v));
        } else {
            tvAdd.setText("＋ 新增永久通行車輛");
            holder.itemView.setOnClickListener(v -> onAddPermitClick(v));
        }
    }
    private void bindPlateItem(ChatViewHolder holder, JSONObject item) {
        TextView tvPlateNo = (AlleTextView) holder.getView(R.id.tv_plate_no);
        TextView tvPlateName = (AlleTextView) holder.getView(R.id.tv_plate_name);
        ImageView imgEdit = (ImageView) holder.getView(R.id.img_edit);
        ImageView imgDelete = (ImageView) holder.getView(R.id.img_delete);
        TextView tvCreateTime = (AlleTextView) holder.getView(R.id.tv_create_time);
        TextView tvLastEditTime = (AlleTextView) holder.getView(R.id.tv_last_edit_time);

        String uuid = item.optString("uuid");
        String plateNo = item.optString("plateNo");
        String plateName = item.optString("plateName");
        tvPlateNo.setText(plateNo);
        ShapeBuilder.create(this)
                .fill("#E4F1FE")
                .radius(3)
                .padding(6, 4, 6, 4)
                .applyToView(tvPlateNo);
        tvPlateName.setText(plateName);

        String conUser = item.optString("conUser");
        String conTime = item.optString("conTime");
        String modUser = item.optString("modUser");
        String modTime = item.optString("modTime");

        String formattedConTime = "";
        String formattedModTime = "";
        // Each audit line is built only when its user or its time is non-empty. Otherwise the
        // TextView is set to an empty string, which also clears text left from a recycled holder.
        if (!conUser.isEmpty() || !conTime.isEmpty()) {
            formattedConTime = conUser + " " + DateUtil.format(conTime, "YYY-MM-dd HH:mm");
        }
        if (!modUser.isEmpty() || !modTime.isEmpty()) {
            formattedModTime = modUser + " " + DateUtil.format(modTime, "YYY-MM-dd HH:mm");
        }

        tvCreateTime.setText(formattedConTime);
        tvLastEditTime.setText(formattedModTime);

        // The lambdas capture the values read from this row, so the dialogs act on the plate that
        // was shown when the row was bound.
        imgEdit.setOnClickListener(v -> onEditPlateClick(uuid, plateNo, plateName, v));
        imgDelete.setOnClickListener(v -> onDeletePlateClick(plateNo, plateName, uuid, v));

    }
    private void bindPermitItem(ChatViewHolder holder, JSONObject item) {
        SwitchCompat switchPermit = (SwitchCompat) holder.getView(R.id.switch_permit);
        String uuid = item.optString("uuid");
        boolean permit = item.optBoolean("permit", false);

        // Always reset listener
        switchPermit.setOnCheckedChangeListener(null);
        switchPermit.setChecked(permit);
        switchPermit.setOnCheckedChangeListener((btn, isChecked) -> onPermitSwitchChanged(uuid, btn, isChecked));
    }
    private void bindMarqueeItem(ChatViewHolder holder, JSONObject item, int position) {
        TextView libMarquee = (AlleTextView) holder.getView(R.id.tv_marquee);
        EditText etMarquee = (EditText) holder.getView(R.id.et_marquee);
        ImageView imgEditMarquee = (ImageView) holder.getView(R.id.img_edit);
        LinearLayout lineMarqueeEdit = (LinearLayout) holder.getView(R.id.linear_marquee_edit);
        TextView tvCancel = (AlleTextView) holder.getView(R.id.tv_cancel);
        TextView tvSave = (AlleTextView) holder.getView(R.id.tv_save);

        String uuid = item.optString("uuid");
        String text = item.optString("text");
        boolean isEditMode = item.optBoolean("isEditMode", false);

        // The edit flag swaps the display text and edit icon for the EditText and its cancel/save
        // bar.
        libMarquee.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        etMarquee.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        imgEditMarquee.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        lineMarqueeEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        ShapeBuilder.create(this)
                .radius(5f)
                .stroke(1, "#DEE2E7")
                .applyTo(libMarquee, etMarquee);
        libMarquee.setText(text);
        if (isEditMode) {
            etMarquee.setText(text);
            // Places the cursor after the prefilled text.
            etMarquee.setSelection(etMarquee.getText().length());
        }
        // Edit and cancel flip the flag on this same JSONObject and refresh only its position. The
        // flag is lost on the next rebuildItems, because new marquee rows are created without it.
        imgEditMarquee.setOnClickListener(v -> onEditMarqueeClick(item, position, v));
        tvCancel.setOnClickListener(v -> onCancelMarqueeEditClick(item, position, v));
        // Save reads the EditText at click time, so it sends the trimmed current input, not the
        // text captured at bind time.
        tvSave.setOnClickListener(v -> saveMarquee(uuid, etMarquee, v));
    }
    private void bindPhotoCarousel(ChatViewHolder holder, JSONObject item) {
        GridLayout grid = (GridLayout) holder.getView(R.id.grid_photos);
        ImageView imgEdit = (ImageView) holder.getView(R.id.img_edit);
        boolean isEditMode = item.optBoolean("isEditMode", false);

        // three photos per row
        int screenW = session.getScreenWidth();
        // Fits three tiles per row by subtracting 32 dp from the screen width and dividing by
        // three. Example: a screen 1080 px wide at density 3.0 gives 1080 - 96 = 984, so each tile
        // is 328 px square.
        int photoSize = (screenW - dpToPx(32)) / 3;

        // Children are cleared first because the same GridLayout may be bound again, and tiles
        // would otherwise pile up.
        grid.removeAllViews();
        for (Object obj : photoList) {
            PhotoEntity photo = (PhotoEntity) obj;
            View photoView = createPhotoView(photo, isEditMode);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED));
            params.width = photoSize;
            params.height = photoSize;
            photoView.setLayoutParams(params);
            grid.addView(photoView);
        }

        // The add tile is appended after the photos, and only outside edit mode.
        if (!isEditMode) {
            View addView = createAddPhotoView();
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED));
            params.width = photoSize;
            params.height = photoSize;
            addView.setLayoutParams(params);
            grid.addView(addView);
        }
        // The edit icon toggles the activity-wide editMode and rebuilds, and the new mode reaches
        // this row through its isEditMode flag.
        imgEdit.setOnClickListener(v -> onToggleEditMode(v));
    }

    private void toggleSection(int index, View v) {
        // Flipping the flag and rebuilding is the only way a section opens or closes. Header rows
        // hold no expanded state of their own.
        sectionExpanded[index] = !sectionExpanded[index];
        rebuildItems();
    }
    private void onAddCameraClick(View v) {
        showAddCameraDialog();
    }
    private void onDeleteCameraClick(JSONObject item, View v) {
        String uuid = item.optString("uuid");
        String cameraName = item.optString("cameraName");
        // Deletion happens only after the user confirms. The negative button has no action.
        DialogBuilder.create(this)
                .setTitle("提示")
                .setMessage("您確認要刪除「" + cameraName + "」？")
                .setPositiveButton("確定", vv -> deleteCamera(uuid, cameraName, vv))
                .setNegativeButton("取消", null)
                .show();
    }
    private void onAddPermitClick(View v) {
        // A null uuid and null plate values make showPlateDialog open in add mode.
        showPlateDialog(null, null, null);
    }
    private void onPermitSwitchChanged(String uuid, CompoundButton btn, boolean isChecked) {
        viewModel.updatePermitSwitch(uuid, isChecked);
    }
    private void onEditPlateClick(String uuid, String plateNo, String plateName, View v) {
        showPlateDialog(uuid, plateNo, plateName);
    }
    private void onDeletePlateClick(String plateNo, String plateName, String uuid, View v) {
        DialogBuilder.create(this)
                .setTitle("提示")
                .setMessage("您確認要刪除 " + plateNo + " " + plateName + " 的永久通行？")
                .setPositiveButton("確定", vv -> deletePermit(uuid, plateNo, plateName, vv))
                .setNegativeButton("取消", null)
                .show();
    }
    private void onBackClick(View view) {
        finish();
    }

    private void onEditMarqueeClick(JSONObject item, int position, View v) {
        try { item.put("isEditMode", true); } catch (Exception ignored) {}
        adapter.updateItem(position, item);
    }

    private void onCancelMarqueeEditClick(JSONObject item, int position, View v) {
        try { item.put("isEditMode", false); } catch (Exception ignored) {}
        adapter.updateItem(position, item);
    }

    private void saveMarquee(String uuid, EditText etMarquee, View v) {
        String text = etMarquee.getText().toString().trim();
        viewModel.updateMarquee(uuid, text);
    }

    private void onToggleEditMode(View v) {
        editMode = !editMode;
        rebuildItems();
    }

    private void onAddPhotoClick(View v) {
        showPhotoSourceDialog();
    }
    private void onDeletePhotoClick(PhotoEntity photo, View v) {
        DialogBuilder.create(this)
                .setTitle("提示")
                .setMessage("確認要刪除此輪播相片？")
                .setPositiveButton("確定", vv -> deletePhoto(photo, vv))
                .setNegativeButton("取消", null)
                .show();
    }
    private void onPickPhotoClick(View v) {
        imagePicker.launch(pickImageLauncher);
    }

    private void onTakePhotoClick(View v) {
        // Returns early when CameraCapture.checkPermission returns true. Otherwise it creates a
        // file and keeps it in cameraPhotoFile, which the camera branch of onActivityResult needs
        // to be non-null.
        if (CameraCapture.checkPermission(this)) return;
        cameraPhotoFile = photoHelper.createImageFile();
    }

    private void showAddCameraDialog() {
        new AddCameraDialog(this, (name, ip) -> addCamera(name, ip)).show();
    }

    private void showPhotoSourceDialog() {
        // The labels and listeners are matched by position: the first item takes a photo and the
        // second picks from the gallery.
        DialogBuilder.create(this)
                .setItems(new String[]{"相機拍照", "從相簿選取"},
                        new View.OnClickListener[]{
                                this::onTakePhotoClick,
                                this::onPickPhotoClick
                        })
                .show();
    }
    private void showPlateDialog(String uuid, String oldPlateNo, String oldPlateName) {
        // An edit needs a non-null, non-empty uuid. Anything else, including the empty uuid a
        // plate row may carry, opens the dialog to add a new plate.
        boolean isEdit = uuid != null && !uuid.isEmpty();

        new PlateDialog(this, uuid, oldPlateNo, oldPlateName,
                (newPlateNo, newPlateName) -> savePlate(isEdit, uuid, newPlateNo, newPlateName)
        ).show();
    }

    /**
     * Footer rows carry only type 6 and the section index, which bindAddButton reads to choose the
     * label and the action.
     */
    private JSONObject createSectionFooter(int sectionIndex) {
        JSONObject item = new JSONObject();
        try {
            item.put("type", 6);
            item.put("sectionIndex", sectionIndex);
        } catch (Exception ignored) {}
        return item;
    }

    // 刪除主機
    private void deleteCamera(String uuid, String cameraName, View v) {
        viewModel.deleteCamera(uuid, cameraName);
    }
    // 新增主機
    private void addCamera(String cameraName, String cameraIp) {
        viewModel.addCamera(cameraName, cameraIp);
    }
    // 刪除車牌
    private void deletePermit(String uuid, String plateNo, String plateName, View vv) {
        viewModel.deletePermit(uuid, plateNo, plateName);
    }
    // 新增或编辑車牌
    private void savePlate(boolean isEdit, String uuid, String plateNo, String plateName) {
        if (isEdit) {
            viewModel.updatePlate(uuid, plateNo, plateName);
        } else {
            viewModel.addPlate(plateNo, plateName);
        }
    }

    //相機回調

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera branch needs a successful result and a file prepared by onTakePhotoClick. It
        // adds the photo to the gallery, compresses it and uploads the compressed path, then
        // returns so the picker branch is not checked.
        if (requestCode == 9981 && resultCode == RESULT_OK
                && cameraPhotoFile != null) {
            photoHelper.addToGallery(cameraPhotoFile);
            String path = CameraCapture.compress(this, cameraPhotoFile.getAbsolutePath(),
                    "smartgate_photo", 4);
            viewModel.uploadPhoto(path);
            return;
        }
        // This branch checks only that data is present and leaves the result code to
        // imagePicker.handleResult. When that produces files, only the first is compressed and
        // uploaded.
        if (requestCode == 9973 && data != null) {
            imagePicker.handleResult(requestCode, resultCode, data);
            File[] compressed = imagePicker.getOutputFiles();

            if (compressed != null && compressed.length > 0) {
                String path = CameraCapture.compress(this, compressed[0].getAbsolutePath(),
                        "smartgate_photo", 4);

                viewModel.uploadPhoto(path);
            }
        }
    }

    private void handlePickedImage(Uri uri) {
        // A null uri is ignored. Otherwise only the first prepared file is compressed and
        // uploaded.
        if (uri != null) {
            imagePicker.prepare(uri);
            File[] compressed = imagePicker.getOutputFiles();
            if (compressed != null && compressed.length > 0) {
                String compressedPath = CameraCapture.compress(
                        this, compressed[0].getAbsolutePath(), "smartgate_photo", 4
                );
                viewModel.uploadPhoto(compressedPath);
            }
        }
    }

    private void deletePhoto(PhotoEntity photo, View vv) {
        // Only the uuid is sent. The carousel changes once the view model publishes a new gate
        // config.
        viewModel.deletePhoto(photo.getUuid());
    }

    //輪播相片
    private View createAddPhotoView() {
        // Builds the add tile in code: a centred icon above a label inside a padded container. The
        // whole container is clickable and opens the photo source dialog.
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(android.view.Gravity.CENTER);
        container.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        container.setBackgroundResource(R.drawable.bg_smartgate_photo_add);

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        icon.setLayoutParams(iconParams);
        icon.setImageResource(R.drawable.icon_add_circle);

        AlleTextView tv = new AlleTextView(this);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.topMargin = dpToPx(4);
        tv.setLayoutParams(tvParams);
        tv.setText("新增輪播相片");
        tv.setTextColor(Color.parseColor("#007BA1"));
        tv.setTextSize(12);
        tv.setGravity(android.view.Gravity.CENTER);

        container.addView(icon);
        container.addView(tv);

        container.setOnClickListener(v -> onAddPhotoClick(v));
        return container;
    }
    private View createPhotoView(PhotoEntity photo, boolean isEditMode) {
        FrameLayout container = new FrameLayout(this);
        container.setPadding(2, 2, 2, 2);

        ImageView img = new ImageView(this);
        img.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The image address is the session base URL, a fixed path and the photo's upload auth
        // uuid. Glide loads it asynchronously into a centre-cropped view that fills the tile.
        String photoUrl = session.getBaseUrl() + "/web-root/open/file/d/" + photo.getUploadAuthUuid();
        AppLog.d(TAG,"url:" + photoUrl);
        Glide.with(this).load(photoUrl).into(img);
        container.addView(img);

        // In edit mode a delete icon is placed in the top-end corner of the FrameLayout. It is
        // drawn above the image because it is added after it.
        if (isEditMode) {
            ImageView delBtn = new ImageView(this);
            FrameLayout.LayoutParams delParams = new FrameLayout.LayoutParams(dpToPx(28), dpToPx(28));
            delParams.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
            delBtn.setLayoutParams(delParams);
            delBtn.setImageResource(R.drawable.icon_close_circle);
            delBtn.setOnClickListener(v -> onDeletePhotoClick(photo, v));
            container.addView(delBtn);
        }

        return container;
    }
    // Helper
    private int dpToPx(int dp) {
        // Converts using the current display density and truncates toward zero when cast. Example:
        // 5 dp at density 2.75 is 13.75, which gives 13 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
    private String nullToEmpty(String s) {
        // Keeps JSON row values as strings, so null entity fields never reach the binders.
        return s == null ? "" : s;
    }
}
