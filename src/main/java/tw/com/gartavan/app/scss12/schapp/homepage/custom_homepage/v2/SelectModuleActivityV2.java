/*
 * Shows a bottom panel listing modules that arrive as JSON strings in the "module_list" extra, and
 * returns the one tapped. onCreate runs initAll, which parses the extra into moduleList before
 * views, animations and the adapter are set up; the adapter reads that same list for its count and
 * rows. A tap stores the module's JSON in the "select_module" result extra with RESULT_OK, then
 * closeActivity slides the panel down and finishes after the animation time. The back key takes
 * the same close path.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.app.Activity;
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

import base.BaseActivity;

import app.core.GlobalConfig;

import app.util.ViewStyler;

public class SelectModuleActivityV2 extends BaseActivity {

    /**
     * Text after the last '.' of the full class name, e.g. SelectModuleActivityV2.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private ViewStyler styler;
    private GlobalConfig config;
    private RecyclerView recyclerView;
    private LinearLayout backgroundLayout;
    private ImageView closeBtn;

    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble;
    /**
     * Raw list of JSONObject items, filled once by parseModuleList; the adapter casts each item
     * back to JSONObject.
     */
    private List moduleList = new ArrayList();

    private TranslateAnimation slideInAnimation;
    private TranslateAnimation slideOutAnimation;
    /**
     * Milliseconds used by both slide animations and by the finish delay, so the activity ends as
     * the slide-out ends.
     */
    private int animationDuration = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationBar.createDefault().applyStatusBar(this);
        setContentView(R.layout.activity_select_module_v2);

        initAll();
    }

    private void initAll() {
        config = GlobalConfig.getInstance();
        // Parsing runs first so moduleList is filled before setupRecycler builds the adapter;
        // bindViews must precede the steps after it, which all touch the bound views.
        parseModuleList();
        bindViews();
        setupBackground();
        bindListeners();
        setupAnimations();
        setupRecycler();
    }

    private void setupBackground() {
        styler = ViewStyler.with(SelectModuleActivityV2.this);
        marginQuarter = styler.getDimen(R.dimen.margin_quarter);
        marginHalf = styler.getDimen(R.dimen.margin_half);
        margin = styler.getDimen(R.dimen.margin);
        marginPlusHalf = styler.getDimen(R.dimen.margin_plus_half);
        marginDouble = styler.getDimen(R.dimen.margin_double);

        // Only the two top corners are rounded, so the panel looks like a sheet rising from the
        // bottom; the padding mixes literal values with the margin dimension.
        styler.reset()
                .backgroundColor(Color.WHITE)
                .cornerRadius(20, 20, 0, 0)
                .padding(35, margin, 25, 25)
                .applyTo(backgroundLayout);
    }

    private void parseModuleList() {
        // A malformed JSON string stops parsing at that entry; items added before it stay in the
        // list, and the exception is only printed.
        try {
            ArrayList<String> list = getIntent().getStringArrayListExtra("module_list");

            // A missing extra leaves moduleList empty, so the recycler shows no rows.
            if (list != null) {
                for (String moduleStr : list) {
                    JSONObject module = new JSONObject(moduleStr);
                    moduleList.add(module);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindViews() {
        backgroundLayout = findViewById(R.id.backgroundLayout);
        recyclerView = findViewById(R.id.recyclerView);
        closeBtn = findViewById(R.id.closeBtn);
    }

    private void bindListeners() {
        closeBtn.setOnClickListener(v -> onCloseClicked(v));
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ModuleAdapter adapter = new ModuleAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void setupAnimations() {
        // Initialize slide in animation - background slides up from bottom
        slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnimation.setRepeatMode(Animation.REVERSE);
        slideInAnimation.setDuration(animationDuration);

        // Initialize slide out animation - background slides down to bottom
        slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutAnimation.setRepeatMode(Animation.REVERSE);
        slideOutAnimation.setDuration(animationDuration);

        // Play the slide in animation on the background
        backgroundLayout.setAnimation(slideInAnimation);
        backgroundLayout.setVisibility(View.VISIBLE);
    }

    private void onCloseClicked(View view) {
        closeActivity();
    }

    /**
     * Starts the slide-out by hiding the panel, then finishes after animationDuration ms on a
     * Timer; because of the finally block, finish is scheduled even if starting the animation
     * throws.
     */
    private void closeActivity() {
        try {
            backgroundLayout.setAnimation(slideOutAnimation);
            backgroundLayout.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Delay finish to allow animation to complete
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    finish();
                    // Cancelling stops the Timer's background thread once its single task has run.
                    timer.cancel();
                }
            }, animationDuration);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the panel and is consumed; held-key repeats, whose
        // repeat count is above 0, go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds each JSONObject in moduleList to one row that shows its name, description and image,
     * and sets the result on a tap.
     */
    public class ModuleAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public ModuleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getItemCount() {
            return moduleList.size();
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject prog = (JSONObject) moduleList.get(position);
            ModuleViewHolder moduleViewHolder = (ModuleViewHolder) holder;
            String name = "";

            // optString yields an empty string when prog_name is missing, so the row then shows
            // blank text.
            name = prog.optString("prog_name");

            String name_en = prog.optString("prog_name_en");
            moduleViewHolder.nameView.setText(name);
            moduleViewHolder.descView.setText(prog.optString("description"));

            // Show bottom border line only for the last item
            moduleViewHolder.bottomLine.setVisibility(position == moduleList.size() - 1 ? View.VISIBLE : View.GONE);

            // An item with a program_img key loads that URL through Glide. Any other item passes
            // its "icon" int through ModuleIcons.getModuleIcon, so an icon that has a _module_v2
            // variant shows the variant.
            if (prog.has("program_img")) {
                // Load image from URL
                String imageUrl = prog.optString("program_img");
                Glide.with(moduleViewHolder.modulePic)
                        .load(imageUrl)
                        .into(moduleViewHolder.modulePic);
            } else {
                // Fallback to original icon
                int icon_id = ModuleIcons.getModuleIcon(SelectModuleActivityV2.this, prog.optInt("icon"));
                moduleViewHolder.modulePic.setImageResource(icon_id);
            }

            moduleViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that GlobalConfig reports as rapid clicks are ignored, which keeps a
                    // quick second tap from setting the result again.
                    if (config.isRapidClick()) {
                        return;
                    }

                    Intent result = new Intent();
                    // The whole module JSON goes back as a string, and the caller reads it from
                    // the "select_module" extra.
                    result.putExtra("select_module", prog.toString());
                    setResult(Activity.RESULT_OK, result);

                    closeActivity();
                }
            });
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId;
            // Every row uses the same layout whatever the viewType.
            layoutId = R.layout.activity_module_item_v2;

            View view = inflater.inflate(layoutId, parent, false);
            return new ModuleViewHolder(view);
        }

        /**
         * Holds the row's views, looked up once when the holder is created, so binding avoids
         * repeated findViewById calls.
         */
        class ModuleViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView modulePic;
            AlleTextView nameView;
            AlleTextView descView;
            View bottomLine;

            ModuleViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                modulePic = view.findViewById(R.id.modulePic);
                nameView = view.findViewById(R.id.tv_moduleName);
                descView = view.findViewById(R.id.tv_moduleDes);
                bottomLine = view.findViewById(R.id.bottomBaseLine);
            }
        }
    }
}
