/*
 * Shows a help screen for collecting meal tickets: a navigation bar with a back button, a rounded
 * text card with a two-character tappable link near its end, and a grid of store logos and names.
 * onCreate sets the layout and calls initViews, which must bind the views before the styling, link
 * and grid steps use them. The styling step and the link step each rebuild the text from what the
 * TextView currently holds, so the colour and underline spans from the first survive when the
 * second sets the text again. A feature flag chooses the store list, and the inner StoreAdapter
 * renders it.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import app.core.GlobalConfig;

import app.util.ViewStyler;

import feature.FeatureFlags;

import base.BaseActivity;

public class LovemealTutorial extends BaseActivity {

	private final String tag = LovemealTutorial.class.getSimpleName();

	private GlobalConfig session;

	private LinearLayout tutorialLayout;
	private LinearLayout storeLayout;
	private TextView tutorialText;
	private GridView gridView;

	private void closePage() {
		finish();
	}

	/**
	 * Order matters: bindViews fills the view fields that styleTutorialText, setupClickableText
	 * and setupStoreGrid all dereference.
	 */
	private void initViews() {
		session = GlobalConfig.getInstance();

		setupNavigationBar();
		bindViews();
		styleTutorialText();
		setupClickableText();
		setupStoreGrid();
	}

	private void onBackClick(View v) {
		closePage();
	}

	private void styleTutorialText() {
		ViewStyler.from(this)
				.backgroundColor("#ffffff")
				.cornerRadius(5f)
				.into(tutorialLayout);

		ViewStyler.from(this)
				.backgroundColor("#ffffff")
				.cornerRadii( 25f, 25f, 0f, 0f)
				.into(storeLayout);

		// A transparent selector removes the highlight that would otherwise show on a tapped grid
		// cell.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		SpannableStringBuilder str = new SpannableStringBuilder(tutorialText.getText());

		// The span covers the two characters 14 and 13 places from the end. For a 30-character
		// text, startIndex is 16 and endIndex is 18, marking characters 16 and 17. A text shorter
		// than 14 characters gives a negative start, and setSpan throws.
		int startIndex = tutorialText.length() - 14;
		int endIndex = tutorialText.length() - 12;

		str.setSpan(new ForegroundColorSpan(Color.parseColor("#2d68fa")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		str.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		tutorialText.setText(str);
	}

	private void setupStoreGrid() {
		String[] stores;

		// With the flag on, "fun_come" takes the second slot in place of "family_mart". Either way
		// the grid shows four stores in this order.
		if (FeatureFlags.isEnabled(7)){
			stores = new String[]{"seven_eleven", "fun_come", "hi_life", "ok_mart"};
		} else {
			stores = new String[]{"seven_eleven", "family_mart", "hi_life", "ok_mart"};
		}

		StoreAdapter storeAdapter = new StoreAdapter(this, stores);
		gridView.setAdapter(storeAdapter);
	}

	private void bindViews() {
		tutorialLayout = findViewById(R.id.tutorialLayout);
		storeLayout = findViewById(R.id.storeLayout);
		tutorialText = findViewById(R.id.tutorialText);
		gridView = findViewById(R.id.gridView);
	}

	private void setupClickableText() {
		// Copying the current text keeps the colour and underline spans that styleTutorialText
		// already applied, and adds a clickable span over the same two characters.
		SpannableStringBuilder str = new SpannableStringBuilder(tutorialText.getText());

		int startIndex = tutorialText.length() - 14;
		int endIndex = tutorialText.length() - 12;

		str.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Tapping the span only calls session.isRapidClick().
				session.isRapidClick();
			}
		}, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// LinkMovementMethod is needed for the ClickableSpan to receive taps. The white highlight
		// keeps the pressed link from showing a coloured background on the white card.
		tutorialText.setMovementMethod(LinkMovementMethod.getInstance());
		tutorialText.setHighlightColor(Color.parseColor("#ffffff"));
		tutorialText.setText(str);
	}

	private void setupNavigationBar() {
		NavigationBar navigationBar = NavigationBar.createDefault();

		View.OnClickListener back = v -> onBackClick(v);

		ImageView backLayout = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, back);

		navigationBar.addLeftView(backLayout);
		navigationBar.setTitleText("餐食券領取說明");

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// Adds the bar to an empty modeltopLayout container, or replaces a fragment that is
		// already there, for example after the activity is recreated.
		Fragment nb = fragmentManager.findFragmentById(R.id.modeltopLayout);
		if (nb == null) {
			ft.add(R.id.modeltopLayout, navigationBar);
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, navigationBar);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lovemeal_tutorial);

		initViews();
	}

	/**
	 * Feeds the store keys to the GridView, one cell per array entry. getItem returns null and
	 * getItemId returns 0 for every position, so cell content comes only from getView.
	 */
	public class StoreAdapter extends BaseAdapter {
		private String[] stores;

		private final LayoutInflater inflater;

		public StoreAdapter(Context context, String[] stores) {
			this.inflater = LayoutInflater.from(context);
			this.stores = stores;
		}

		@Override
		public int getCount() {
			return stores.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StoreHolder holder;
			// A new cell is inflated against the parent for its layout params but not attached,
			// because the GridView attaches it. The looked-up child views are cached in a holder
			// stored as the view's tag, so a recycled cell skips the findViewById calls.
			if (convertView == null) {
				holder = new StoreHolder();

				convertView = inflater.inflate(R.layout.activity_lovemeal_tutorial_items, parent, false);

				holder.layout = convertView.findViewById(R.id.layout);
				holder.storeText = convertView.findViewById(R.id.storeText);
				holder.storePic = convertView.findViewById(R.id.storePic);

				convertView.setTag(holder);
			} else {
				holder = (StoreHolder) convertView.getTag();
			}

			String store = stores[position];

			// Each known key sets both the logo and the display name. An unknown key leaves a
			// recycled cell showing the previous store's image and text.
			switch(store) {
				case "seven_eleven":
					holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_seven_eleven);
					holder.storeText.setText("統一超商");
					break;
				case "ok_mart":
					holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_ok_mart);
					holder.storeText.setText("OK超商");
					break;
				case "hi_life":
					holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_hi_life);
					holder.storeText.setText("萊爾富超商");
					break;
				case "family_mart":
					holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_family_mart);
					holder.storeText.setText("全家超商");
					break;
				case "fun_come":
					holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_fun_come);
					holder.storeText.setText("楓康超市");
					break;
			}

			return convertView;
		}

		class StoreHolder {
			LinearLayout layout;
			TextView storeText;
			ImageView storePic;
		}
	}
}
