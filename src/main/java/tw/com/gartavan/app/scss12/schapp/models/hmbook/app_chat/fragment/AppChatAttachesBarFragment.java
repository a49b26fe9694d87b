/*
 * Keeps the attachment strip of a chat composer, with one container for file rows and one for
 * picture thumbnails. The host calls addFileView or addPicView with a JSON describing each
 * attachment. Each call inflates a row and reports ("add", type, data) to the host before showing
 * it. Each row's delete button reports ("delete", type, data) and removes only that row.
 * clearViews empties both containers without reporting anything. The type is "file" or "photo",
 * and the host must implement AttachesActionListener or onAttach throws.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import widget.ShapeBuilder;

import com.bumptech.glide.Glide;

import dialog.ImagePreviewDialog;

import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSession;

public class AppChatAttachesBarFragment extends Fragment {

    private final String tag = "AppChatAttachesBarFragment";
    private AppSession session;
    private LayoutInflater inflater;
    private Context context;
    private Activity activity;
    private LinearLayout fileContainer;
    private LinearLayout picContainer;

    private AttachesActionListener callback;

    public interface AttachesActionListener {
        /** the interface method will happens when new attaches changed. */
        void onAttachAction(String action, String type, JSONObject object);
    }

    private void bindViews(View view) {
        fileContainer = view.findViewById(R.id.linear_file);
        picContainer = view.findViewById(R.id.linear_pic);
    }

    private void initSession() {
        session = AppSession.getInstance();
        // The inflater and session are created in onResume, and the containers in onViewCreated,
        // so the add methods work only after the fragment has resumed.
        inflater = LayoutInflater.from(context);
    }

    public void addFileView(JSONObject data) {
        String filename = data.optString("filename");
        String filepath = data.optString("filepath");
        boolean isNew = data.optBoolean("isNew");
        // Inflating with a null parent discards the item layout's own layout params, which is why
        // explicit params are built and set below.
        View fileView = inflater.inflate(R.layout.models_hm_book_file_item, null);
        LinearLayout layout = fileView.findViewById(R.id.layout);
        AlleTextView nameText = fileView.findViewById(R.id.nameText);
        ImageView delBtn = fileView.findViewById(R.id.delBtn);
        ShapeBuilder.from(context)
                .setSolidColor("#ffffff")
                .setCornerRadius(5.0F)
                .setStroke(1.0F, "#E0E0E0")
                .setPadding(10.0F, 10.0F, 10.0F, 10.0F)
                .applyTo(layout);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // File rows get a top margin, separating each row from the one above it.
        params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
        fileView.setLayoutParams(params);
        nameText.setText(filename);
        delBtn.setOnClickListener(view -> onFileDeleted(data, fileView, view));
        // The host is told about the attachment before the row appears, and it receives the same
        // JSON object again on delete, so it can match the pair.
        callback.onAttachAction(
                "add", "file", data
        );
        fileContainer.addView(fileView);
    }

    private void onFileDeleted(JSONObject data, View fileView, View btnView) {
        callback.onAttachAction("delete", "file", data);
        fileContainer.removeView(fileView);
    }

    public void addPicView(JSONObject data) {
        String filename = data.optString("filename");
        String filepath = data.optString("filepath");
        boolean isNew = data.optBoolean("isNew");
        View picView = inflater.inflate(R.layout.models_hm_book_pic_item, null);
        RelativeLayout layout = picView.findViewById(R.id.layout);
        ImageView imgPreview = picView.findViewById(R.id.picView);
        ImageView delBtn = picView.findViewById(R.id.delBtn);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Picture thumbnails get a right margin instead, separating each from the next one.
        params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
        picView.setLayoutParams(params);
        // Thumbnails are square at a fifth of the screen width; a 1080 px wide screen gives 216 ×
        // 216 px.
        imgPreview.getLayoutParams().height = session.getScreenWidth() / 5;
        imgPreview.getLayoutParams().width = session.getScreenWidth() / 5;
        String fullPath;
        // New attachments load from their local filepath as given, while existing ones are fetched
        // from the session base URL joined with filepath.
        if (isNew) {
            Glide.with(AppChatAttachesBarFragment.this)
                    .load(filepath)
                    .into(imgPreview);
            imgPreview.setOnClickListener(view -> {
                showFilePreview(filepath);
            });
        } else {
            fullPath = session.getBaseUrl().concat(filepath);
            Glide.with(AppChatAttachesBarFragment.this)
                    .load(fullPath)
                    .into(imgPreview);
            imgPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ImagePreviewDialog(context, fullPath).show();
                }
            });
        }
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion reports the original data object and removes only this thumbnail,
                // leaving other rows and the file container untouched.
                callback.onAttachAction("delete", "photo", data);
                picContainer.removeView(picView);
            }
        });
        callback.onAttachAction(
                "add", "photo", data
        );
        picContainer.addView(picView);
    }

    private void showFilePreview(String filepath) {
        new ImagePreviewDialog(context, filepath).show();
    }

    /** The names the chat room calls: addPhoto, addFile, clearAll. */
    public void addPhoto(JSONObject data) {
        addPicView(data);
    }

    public void addFile(JSONObject data) {
        addFileView(data);
    }

    public void clearAll() {
        clearViews();
    }

    public void clearViews() {
        // Removes views only; the host gets no delete callbacks, so it must reset its own
        // attachment list separately.
        picContainer.removeAllViews();
        fileContainer.removeAllViews();
    }

    public AppChatAttachesBarFragment() {
        // Required empty public constructor
    }

    public static AppChatAttachesBarFragment newInstance() {
        return new AppChatAttachesBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_chat_attaches_bar, container, false);
        AppLog.debug(tag, "onCreateView");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(tag, "onResume");
        initSession();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(tag, "onViewCreated");
        bindViews(view);
    }

    // 設置 context
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");
        this.context = context;
        this.activity = getActivity();
        if (context instanceof AttachesActionListener) {
            callback = (AttachesActionListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }
}
