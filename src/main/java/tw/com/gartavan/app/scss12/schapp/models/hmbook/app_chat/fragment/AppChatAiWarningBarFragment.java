/*
 * Shows a warning bar when a message being sent has AI-suggested rewrites, and lets the user pick
 * a style, edit it, and send it. The host first calls showWarning with the original text and a
 * JSON of rewrites keyed by style. That resets the bar to its warning panel and preloads the
 * approachable version. Agreeing swaps in the panel of style buttons; each button copies that
 * style's text into the input and records the style. Send passes the edited text, the original
 * text and the last chosen style to the host activity, which onAttach requires to implement
 * AiWarningActionListener.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import widget.ShapeBuilder;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;

public class AppChatAiWarningBarFragment extends Fragment {

    private final String tag = "AppChatAiWarningBar";
    private LayoutInflater inflater;
    private Context context;
    private Activity activity;
    private AiWarningActionListener listener;
    private LinearLayout bgLayout;
    private LinearLayout aiWarningLayout;
    private AlleTextView refuseText;
    private AlleTextView agreeText;
    private LinearLayout aiFillLayout;
    private AlleTextView approachableText;
    private AlleTextView majorText;
    private AlleTextView conciseText;
    private AlleTextView originalText;
    private EditText messageInput;
    private ImageView sendButton;
    /**
     * Non-empty only between showWarning and a successful send; onSendClicked refuses to send
     * while it is blank, so a second tap after sending does nothing.
     */
    private String originalMessage = "";
    /**
     * Style key last loaded into the input; editing the text by hand afterwards does not change
     * it.
     */
    private String selectedStyle = "";
    /**
     * Rewrites keyed by "approachable", "major", "short" and "original"; it is the same object the
     * host passed to showWarning.
     */
    private JSONObject resultJson = new JSONObject();

    public interface AiWarningActionListener {
        // The hosts implement onSendAiMessage and onRefuseAi (broadcast) or onAiWarningDismissed
        // (chat room); the bar's calls go to them.
        default void onRefuse() { onRefuseAi(); }
        default void onSendMessage(String message, String originalMessage, String style) { onSendAiMessage(message, originalMessage, style); }
        void onSendAiMessage(String message, String originalMessage, String style);
        default void onRefuseAi() { onAiWarningDismissed(); }
        default void onAiWarningDismissed() { }
    }

    private String selectStyle(String style) {
        selectedStyle = style;
        // optString yields an empty string for a style missing from the JSON, which clears the
        // input instead of failing.
        return resultJson.optString(style);
    }

    private void bindViews(View view) {
        bgLayout = view.findViewById(R.id.linear_bg);
        aiWarningLayout = view.findViewById(R.id.linear_ai_warning);
        refuseText = view.findViewById(R.id.tv_refuse);
        agreeText = view.findViewById(R.id.tv_agree);
        aiFillLayout = view.findViewById(R.id.linear_ai_fill);
        approachableText = view.findViewById(R.id.tv_approachable);
        majorText = view.findViewById(R.id.tv_major);
        conciseText = view.findViewById(R.id.tv_concise);
        originalText = view.findViewById(R.id.tv_original);
        messageInput = view.findViewById(R.id.et_message);
        sendButton = view.findViewById(R.id.img_send);
        // Listeners and backgrounds need the fields just bound, so this runs only after every
        // findViewById above.
        setListeners();
        applyBackgrounds();
    }

    private void setListeners() {
        refuseText.setOnClickListener(this::onRefuseClicked);
        agreeText.setOnClickListener(this::onAgreeClicked);
        approachableText.setOnClickListener(this::onApproachableClicked);
        majorText.setOnClickListener(this::onMajorClicked);
        conciseText.setOnClickListener(this::onConciseClicked);
        originalText.setOnClickListener(this::onOriginalClicked);
        sendButton.setOnClickListener(this::onSendClicked);
    }

    private void applyBackgrounds() {
        ShapeBuilder.from(context)
                .setSolidColor("#99000000")
                .setCornerRadii(10.0F, 10.0F, 0.0F, 0.0F)
                .setPadding(12.0F, 12.0F, 4.0F, 4.0F)
                .applyTo(bgLayout);

        ShapeBuilder.from(context)
                .setSolidColor("#007BA0")
                .setPadding(4.0F, 4.0F, 8.0F, 8.0F)
                .setCornerRadius(10.0F)
                .applyTo(agreeText);

        ShapeBuilder.from(context)
                .setSolidColor("#FFFFFF")
                .setCornerRadius(10.0F)
                .setStroke(1.0F, "#007BA0")
                .setPadding(4.0F, 4.0F, 8.0F, 8.0F)
                .applyToAll(new View[]{approachableText, conciseText, majorText, originalText});
    }

    // 初始化 inflater
    private void initInflater() {
        inflater = LayoutInflater.from(context);
    }

    private void fillStyle(String style) {
        messageInput.setText(selectStyle(style));
    }

    public AppChatAiWarningBarFragment() {
        // Required empty public constructor
    }

    public static AppChatAiWarningBarFragment newInstance() {
        return new AppChatAiWarningBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_chat_ai_warning_bar, container, false);
        AppLog.debug(tag, "onCreateView");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(tag, "onResume");
        initInflater();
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
        if (context instanceof AiWarningActionListener) {
            listener = (AiWarningActionListener) context;
        } else {
            // Attaching to a host that does not implement the listener fails immediately, which
            // guarantees listener is non-null in the click handlers.
            throw new ClassCastException(context.toString() + " must implement OnMessageBarActionListener");
        }
    }

    /**
     * Called when refuse Text clicked.
     */
    private void onRefuseClicked(View view) {
        listener.onRefuse();
    }

    /**
     * Called when agree Text clicked.
     */
    private void onAgreeClicked(View view) {
        // Agreeing only swaps panels; the input already holds the approachable text loaded by
        // showWarning.
        aiWarningLayout.setVisibility(View.GONE);
        aiFillLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called when approachable Text clicked.
     */
    private void onApproachableClicked(View view) {
        fillStyle("approachable");
    }

    /**
     * Called when major Text clicked.
     */
    private void onMajorClicked(View view) {
        fillStyle("major");
    }

    /**
     * Called when concise Text clicked.
     */
    private void onConciseClicked(View view) {
        // The concise button maps to the "short" key of the rewrite JSON.
        fillStyle("short");
    }

    /**
     * Called when original Text clicked.
     */
    private void onOriginalClicked(View view) {
        fillStyle("original");
    }

    /**
     * Called when send button clicked.
     */
    private void onSendClicked(View view) {
        String newMessage = messageInput.getText().toString();
        // Both the edited text and the stored original must be non-blank; whitespace-only input is
        // ignored.
        if (StringUtil.isBlank(newMessage) || StringUtil.isBlank(originalMessage)) {
            return;
        }
        listener.onSendMessage(newMessage, originalMessage, selectedStyle);
        // Clearing the original blocks further sends until the host calls showWarning again.
        originalMessage = "";
    }

    public void showWarning(String message, JSONObject aiResult) {
        try {
            originalMessage = message;
            resultJson = aiResult;
            // Writes the untouched message into the host's JSON under "original", so the original
            // button restores it exactly.
            aiResult.put("original", message);
            aiWarningLayout.setVisibility(View.VISIBLE);
            aiFillLayout.setVisibility(View.GONE);
            // Preselects the approachable rewrite, so selectedStyle is "approachable" unless the
            // user picks another style. If the views are not yet bound, the exception is logged,
            // but the message and JSON are already stored.
            fillStyle("approachable");
        }catch (Exception e){
            AppLog.error(tag, e.toString());
        }
    }
}
