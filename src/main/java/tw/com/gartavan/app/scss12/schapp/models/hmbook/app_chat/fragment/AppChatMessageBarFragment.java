/*
 * Drives the chat input bar: a reply preview, the text field with send and attach buttons, a
 * picture/file attach menu, and a share-mode bar. The host activity must implement
 * OnMessageBarActionListener, since onAttach throws otherwise, and every user action is forwarded
 * to it. The host in turn calls showReply, setShareMode, updateShareCount and resetInput.
 * replyTarget holds the message being replied to and goes out with each send, while
 * attachesExpanded sets both the attach icon and the attach menu's visibility.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import widget.ShapeBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.ChatHelper;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSession;

public class AppChatMessageBarFragment extends Fragment {

	// UI 元件
	private LinearLayout replyLayout, messageLayout, attachesLayout;
	private LinearLayout attachPictureLayout, attachFileLayout, shareLayout;
	private AlleTextView confirmShareView, cancelShareView;

	private ImageView replyImageView, closeReplyView;
	private AlleTextView replyNameView, replyContentView;
	private EditText messageInput;
	private ImageView attachButton, sendButton;

	// 當前回覆目標
	private JSONObject replyTarget = new JSONObject();
	/**
	 * When true the attach menu is hidden and the add icon shows; when false the menu is visible
	 * with the close icon, as updateAttachToggle applies it.
	 */
	private boolean attachesExpanded = true;

	private Context context;
	private Activity activity;
	private LayoutInflater inflater;
	private final String logTag = "AppChatMessageBarFragment";
	private OnMessageBarActionListener listener;

	/**
	 * Callbacks received by the host activity; the fragment itself does no sending, picking or
	 * sharing.
	 */
	public interface OnMessageBarActionListener {

		void onAttachMenuOpened();

		/**
		 * reply is an empty JSONObject when no reply has been chosen.
		 */
		void onMessageSend(String message, JSONObject reply);
		void onPictureAttachRequested();

		void onFileAttachRequested();
		void onShareConfirmed();
		void onShareCancelled();
	}

	public AppChatMessageBarFragment() {
		// Required empty public constructor
	}

	public static AppChatMessageBarFragment newInstance() {
		AppChatMessageBarFragment fragment = new AppChatMessageBarFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_app_chat_message_bar, container, false);

		AppLog.debug(logTag, "onCreateView");

		return rootView;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		AppLog.debug(logTag, "onAttach");

		this.context = context;
		this.activity = getActivity();
		if (context instanceof OnMessageBarActionListener) {
			listener = (OnMessageBarActionListener) context;
		} else {
			// Fails at attach time, so a host without the interface crashes at once rather than on
			// the first click.
			throw new ClassCastException(context.toString() + " must implement OnMessageBarActionListener");
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AppLog.debug(logTag, "onViewCreated");

		bindViews(view);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppLog.debug(logTag, "onResume");

		initInflater();
	}

	private void bindViews(View view) {

		// 回覆區
		replyLayout = view.findViewById(R.id.linear_reply);
		replyNameView = view.findViewById(R.id.tv_reply_name);
		replyContentView = view.findViewById(R.id.tv_reply_content);
		replyImageView = view.findViewById(R.id.img_reply);
		closeReplyView = view.findViewById(R.id.img_close_reply);

		// 輸入區
		messageLayout = view.findViewById(R.id.linear_message);
		messageInput = view.findViewById(R.id.et_message);
		attachButton = view.findViewById(R.id.img_attaches);
		sendButton = view.findViewById(R.id.img_send);

		// 附加選單
		attachesLayout = view.findViewById(R.id.linear_attaches);
		attachPictureLayout = view.findViewById(R.id.linear_attaches_picture);
		attachFileLayout = view.findViewById(R.id.linear_attaches_file);

		// 分享區
		shareLayout = view.findViewById(R.id.linear_share);
		confirmShareView = view.findViewById(R.id.tv_confirm_share);
		cancelShareView = view.findViewById(R.id.tv_cancel_share);

		// 初始顯示
		replyLayout.setVisibility(View.GONE);
		attachesLayout.setVisibility(View.GONE);
		shareLayout.setVisibility(View.GONE);

		bindClickListeners();
		applyShapes();
	}

	private void initInflater() {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Called after each send; leaves the bar in text mode with no reply, empty input and the
	 * attach menu hidden, then notifies the listener through onAttachMenuOpened.
	 */
	public void resetInput() {
		replyTarget = new JSONObject();
		messageLayout.setVisibility(View.VISIBLE);
		messageInput.setText("");
		replyLayout.setVisibility(View.GONE);
		replyNameView.setText("");
		replyContentView.setText("");
		replyImageView.setVisibility(View.GONE);
		setAttachesCollapsed(false);
		listener.onAttachMenuOpened();
		shareLayout.setVisibility(View.GONE);
	}

	private void clearReply(View v) {
		replyTarget = new JSONObject();
		replyLayout.setVisibility(View.GONE);
		replyNameView.setText("");
		replyContentView.setText("");
		replyImageView.setVisibility(View.GONE);
	}

	public void showReply(JSONObject replyObj) {

		// Kept until cleared, sent or replaced, and sent along with the next message.
		replyTarget = replyObj;

		String contentType = replyObj.optString("contentType");
		// The sender name is looked up by parid, which reads as 0 when absent.
		String senderName = ChatHelper.getSenderName(replyObj.optInt("parid"));

		replyLayout.setVisibility(View.VISIBLE);
		replyNameView.setText(senderName);
		replyImageView.setVisibility("image".equals(contentType) ? View.VISIBLE : View.GONE);

		// Any other contentType leaves replyContentView showing its previous text.
		switch (contentType) {

			case "text":
				replyContentView.setText(replyObj.optString("content"));
				break;

			case "image":
				replyContentView.setText("\u7167\u7247");
				String filePath = replyObj.optString("filepath");
				String imgRootUrl = AppSession.getInstance().getBaseUrl();
				// The URL is the session base URL with filepath appended directly; no separator is
				// inserted between them.
				String fileUrl = imgRootUrl.concat(filePath);

				((RequestBuilder) Glide.with(this)
						.load(fileUrl)
						.error(R.drawable.icon_camera_w))
						.into(replyImageView);
				break;

			case "file":
				String fileName = replyObj.optString("filename");
				replyContentView.setText("\u9644\u4ef6:" + fileName);
				break;
		}
	}

	/** The names the chat room calls: setReplyData, setSelectedCount, setAttachMenuVisible. */
	public void setReplyData(JSONObject replyObj) {
		showReply(replyObj);
	}

	public void setSelectedCount(int selectedCount) {
		updateShareCount(selectedCount);
	}

	public void setAttachMenuVisible(boolean isVisible) {
		setAttachesCollapsed(isVisible);
	}

	public void updateShareCount(int selectedCount) {
		// For example, a count of 3 puts 3 inside the parentheses of the confirm label.
		confirmShareView.setText(String.format("\u5206\u4eab\u8a0a\u606f(%s)", selectedCount));
	}

	public void setAttachesCollapsed(boolean isCollapsed) {
		// Passing false sets the flag to true, which hides the menu.
		attachesExpanded = !isCollapsed;
		updateAttachToggle();
	}
	/**
	 * Share mode swaps the input row for the confirm/cancel bar; the reply area and attach menu
	 * are left as they are.
	 */
	public void setShareMode(boolean isEnable) {
		messageLayout.setVisibility(isEnable ? View.GONE : View.VISIBLE);
		shareLayout.setVisibility(isEnable ? View.VISIBLE : View.GONE);
	}

	private void onSendClick(View v) {
		String content = messageInput.getText().toString();
		// Sends the text as typed, even an empty string. The host resets the bar once the message
		// has gone out (sendChatMessage), so the attachments wait for the AI check with the text.
		listener.onMessageSend(content, replyTarget);
	}

	private void onAttachToggle(View v) {
		// Flipping to true hides the menu and raises the keyboard; flipping to false shows the
		// menu and hides the keyboard.
		attachesExpanded = !attachesExpanded;
		updateAttachToggle();
		toggleKeyboard(attachesExpanded);

		// onAttachMenuOpened fires only on the flip that hides the menu.
		if (attachesExpanded) {
			listener.onAttachMenuOpened();
		}
	}

	private void updateAttachToggle() {
		int iconResId = attachesExpanded ? R.drawable.icon_app_chat_add : R.drawable.icon_app_chat_close;
		attachButton.setImageDrawable(context.getDrawable(iconResId));
		attachesLayout.setVisibility(attachesExpanded ? View.GONE : View.VISIBLE);
	}

	private void onPictureClick(View v) {
		toggleKeyboard(false);
		listener.onPictureAttachRequested();
	}

	private void onFileClick(View v) {
		toggleKeyboard(false);
		listener.onFileAttachRequested();
	}

	// ==================== Share Actions ====================

	private void onShareConfirmClick(View v) {
		toggleKeyboard(false);
		listener.onShareConfirmed();
	}

	private void onShareCancelClick(View v) {
		toggleKeyboard(false);
		listener.onShareCancelled();
	}

	public void toggleKeyboard(boolean isEnable) {

		View view = activity.getCurrentFocus();
		// When nothing has focus, a new unattached View stands in so the input manager calls
		// always receive a view.
		view = (view == null) ? new View(activity) : view;

		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (isEnable) {
			inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			// Focus is also cleared so no view keeps input focus after the keyboard is hidden.
			view.clearFocus();
		}
	}

	private void applyShapes() {
		// Picture and file rows share one outlined white style; the confirm button is filled and
		// the cancel button outlined in the same colour.
		ShapeBuilder.with(context).paddingAll(4).backgroundColor("#FFFFFF").cornerRadius(10).stroke(1, "#007BA0").applyToAll(new View[]{attachPictureLayout, attachFileLayout});
		ShapeBuilder.with(context).cornerRadius(10).backgroundColor("#007BA0").padding(8, 8, 0, 0).applyTo(confirmShareView);
		ShapeBuilder.with(context).cornerRadius(10).backgroundColor("#FFFFFF").padding(8, 8, 0, 0).stroke(1, "#007BA0").applyTo(cancelShareView);
	}

	/**
	 * Wired once from bindViews, after every view has been looked up.
	 */
	private void bindClickListeners() {
		closeReplyView.setOnClickListener(this::clearReply);
		sendButton.setOnClickListener(this::onSendClick);
		attachButton.setOnClickListener(this::onAttachToggle);
		attachPictureLayout.setOnClickListener(this::onPictureClick);
		attachFileLayout.setOnClickListener(this::onFileClick);
		confirmShareView.setOnClickListener(this::onShareConfirmClick);
		cancelShareView.setOnClickListener(this::onShareCancelClick);
	}

}
