/*
 * Shows a bottom panel listing modules passed in by the caller and returns the picked one as the
 * activity result. The caller supplies JSON strings in the "module_list" extra; initialize parses
 * them into moduleList, binds and styles the views, installs the slide-in animation and attaches
 * ModuleAdapter. Tapping a row puts that module's JSON in the "select_module" extra with
 * RESULT_OK, while the close button and back key close without setting a result. Every close path
 * slides the panel down and finishes the activity after animDuration milliseconds.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import core.AppSettings;

import app.util.ViewStyler;

public class SelectModuleActivityV4 extends base.BaseActivity {
    /**
     * Class name without its package, e.g. a.b.SelectModuleActivityV4 becomes
     * SelectModuleActivityV4.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Milliseconds used by both slide animations and as the delay before finish, so the activity
     * stays open until the slide-out has played.
     */
    private int animDuration = 250;
    private AppSettings session;
    private ViewStyler styler;
    /**
     * Holds the parsed JSONObjects in the order received; the adapter reads rows straight from it
     * by position.
     */
    private List moduleList = new ArrayList();
    private LinearLayout backgroundLayout;
    private RecyclerView recyclerView;
    private ImageView closeButton;
    private TranslateAnimation slideOutAnimation;
    private TranslateAnimation slideInAnimation;
    private float margin;
    private float marginHalf;
    private float marginQuarter;
    private float marginPlusHalf;
    private float marginDouble;

    /**
     * The finally block schedules finish even if starting the animation throws, so closing never
     * depends on the animation succeeding.
     */
    private void closeWithAnimation() {
        try {
            backgroundLayout.setAnimation(slideOutAnimation);
            backgroundLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the Timer's background thread once this
                    // single run is done.
                    timer.cancel();
                    SelectModuleActivityV4.this.finish();
                }
            }, animDuration);
        }
    }

    /**
     * A string that is not valid JSON throws and ends the loop, so modules after it are dropped
     * while earlier ones stay; a missing extra leaves the list empty.
     */
    private void parseModuleList() {
        try {
            ArrayList<String> list = getIntent().getStringArrayListExtra("module_list");
            if (list != null) for (String json : list) {
                moduleList.add(new JSONObject(json));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the list is filled before the adapter counts it, and views are bound before
     * styles, listeners and animations use them.
     */
    private void initialize() {
        session = AppSettings.getInstance();
        parseModuleList();
        bindViews();
        applyStyles();
        setClickListeners();
        setupAnimations();
        setupRecycler();
    }

    private void applyStyles() {
        styler = ViewStyler.of(this);
        // Margin dimensions are read here before the panel's padding is built from margin.
        marginQuarter = styler.getDimension(R.dimen.margin_quarter);
        marginHalf = styler.getDimension(R.dimen.margin_half);
        margin = styler.getDimension(R.dimen.margin);
        marginPlusHalf = styler.getDimension(R.dimen.margin_plus_half);
        marginDouble = styler.getDimension(R.dimen.margin_double);
        styler.builder().color(Color.WHITE)
                .radius(20, 20, 0, 0)
                .padding(35, margin, 25, 25)
                .applyTo(backgroundLayout);
    }

    private void bindViews() {
        backgroundLayout = findViewById(R.id.backgroundLayout);
        recyclerView = findViewById(R.id.recyclerView);
        closeButton = findViewById(R.id.closeBtn);
    }

    private void setClickListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ModuleAdapter adapter = new ModuleAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void setupAnimations() {
        // Slides from one full own height below its place (Y from 1 to 0); the slide-out runs the
        // other way, from 0 to 1.
        slideInAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
        slideInAnimation.setRepeatMode(Animation.REVERSE);
        slideInAnimation.setDuration(animDuration);

        slideOutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1);
        slideOutAnimation.setRepeatMode(Animation.REVERSE);
        slideOutAnimation.setDuration(animDuration);

        // setAnimation only attaches the animation, which plays when the panel next draws, so it
        // is also made visible here.
        backgroundLayout.setAnimation(slideInAnimation);
        backgroundLayout.setVisibility(View.VISIBLE);
    }

    private void onCloseClicked(View v) {
        closeWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationBar.createDefault().applyStatusBarStyle(this, true);
        setContentView(R.layout.activity_select_module_v4);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first key-down event closes; repeated events from holding the key fall
                // through to the default handling.
                if (event.getRepeatCount() == 0) {
                    closeWithAnimation();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class ModuleAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public ModuleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return moduleList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject module = (JSONObject) moduleList.get(position);
            ModuleViewHolder moduleHolder = (ModuleViewHolder) holder;

            String title = module.optString("prog_name");
            String description = module.optString("description");
            
            // Check for program_img and load it
            if (module.has("program_img")) {
                String imgUrl = module.optString("program_img");
                Glide.with(moduleHolder.modulePic)
                        .load(imgUrl)
                        .into(moduleHolder.modulePic);
            } else {
                HomepageResources.loadModuleIcon(module.optInt("icon"), moduleHolder.modulePic);
            }

            moduleHolder.nameText.setText(title);
            moduleHolder.descriptionText.setText(description);
            // Only the last row shows the bottom line, e.g. with 5 modules only position 4.
            moduleHolder.bottomLine.setVisibility(
                    position == moduleList.size() - 1 ? View.VISIBLE : View.GONE);

            moduleHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns early when the session reports a rapid click, so repeated taps don't
                    // re-run the result and close steps.
                    if (session.isRapidClick()) return;

                    Intent intent = new Intent();
                    // The whole module object goes back as JSON text so the caller can rebuild it.
                    intent.putExtra("select_module", module.toString());
                    setResult(RESULT_OK, intent);
                    closeWithAnimation();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
            // params while leaving attaching to the RecyclerView.
            View view = inflater.inflate(R.layout.activity_module_item_v4, viewGroup, false);
            return new ModuleViewHolder(view);
        }

        /**
         * Caches the row's views once per inflated row so binding does not search the view tree
         * again.
         */
        class ModuleViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            ImageView modulePic;
            AlleTextView nameText;
            AlleTextView descriptionText;
            View bottomLine;

            ModuleViewHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.layout);
                modulePic = view.findViewById(R.id.modulePic);
                nameText = view.findViewById(R.id.tv_moduleName);
                descriptionText = view.findViewById(R.id.tv_moduleDes);
                bottomLine = view.findViewById(R.id.bottomBaseLine);
            }
        }
    }
}
