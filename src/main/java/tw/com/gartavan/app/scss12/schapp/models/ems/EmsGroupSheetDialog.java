/*
 * A bottom-sheet dialog for controlling a group of air conditioners: it edits power, mode,
 * temperature and fan speed, then sends them to the host activity as JSON. findViews and
 * setListeners wire the views in onCreateView, and the setters then redraw the buttons from the
 * current field values. Each button handler changes one field and restyles its own row. The send
 * button turns the four fields into a JSON object, hands it to EmsGroupListActivity.sendControl
 * and closes the sheet. getInstance returns a single shared fragment, so the chosen values stay in
 * place between showings.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.ViewUtils;

public class EmsGroupSheetDialog extends BottomSheetDialogFragment {

    /**
     * Single shared dialog created lazily by getInstance; because the same object is reused, the
     * control fields below keep the last user choices.
     */
    public static EmsGroupSheetDialog instance;
    private ImageView closeIcon;
    private LinearLayout titleLayout, speedLayout, tempLayout, modeLayout;
    private AlleTextView titleText, powerOffBtn, powerOnBtn, fanModeBtn, coolModeBtn, heatModeBtn, dryModeBtn,
            autoModeBtn, tempText, lowFanBtn, midFanBtn, highFanBtn, autoFanBtn;
    private ImageView tempDownBtn, tempUpBtn;
    private CardView sendCardView;

    /**
     * Target temperature, kept between 20 and 30 by the plus and minus handlers; it starts at 28.
     */
    private int temperature = 28;
    /**
     * 0 means off and 1 means on; power_state is sent as the string form of this value.
     */
    private int power = 0;
    /**
     * Mode code: 0 cool, 1 dry, 2 fan, 3 auto, 4 heat; the dialog starts in fan mode.
     */
    private int mode = 2;
    /**
     * Fan speed code: 0 auto, 1 low, 2 mid, 3 high.
     */
    private int fanSpeed = 1;

    /**
     * Must run before setListeners and the setters, because they use these fields without null
     * checks.
     */
    private void findViews(View view) {
        closeIcon = view.findViewById(R.id.iv_close);
        titleLayout = view.findViewById(R.id.titleLayout);
        titleText = view.findViewById(R.id.titleText);
        powerOffBtn = view.findViewById(R.id.closeBtn);
        powerOnBtn = view.findViewById(R.id.openBtn);
        fanModeBtn = view.findViewById(R.id.fanBtn);
        coolModeBtn = view.findViewById(R.id.coolBtn);
        heatModeBtn = view.findViewById(R.id.heatBtn);
        dryModeBtn = view.findViewById(R.id.dryBtn);
        autoModeBtn = view.findViewById(R.id.autoBtn);
        tempText = view.findViewById(R.id.tempText);
        lowFanBtn = view.findViewById(R.id.lowBtn);
        midFanBtn = view.findViewById(R.id.midBtn);
        highFanBtn = view.findViewById(R.id.highBtn);
        autoFanBtn = view.findViewById(R.id.autoFanBtn);
        tempDownBtn = view.findViewById(R.id.turnDownBtn);
        tempUpBtn = view.findViewById(R.id.turnUpBtn);
        sendCardView = view.findViewById(R.id.sendCardView);
        speedLayout = view.findViewById(R.id.speedLayout);
        tempLayout = view.findViewById(R.id.tempLayout);
        modeLayout = view.findViewById(R.id.modeLayout);
    }

    private void setListeners() {
        // Goes through the overridden dismiss, so the keyboard is also hidden.
        closeIcon.setOnClickListener(view -> dismiss());

        powerOffBtn.setOnClickListener(view -> setPower(0));
        powerOnBtn.setOnClickListener(view -> setPower(1));

        fanModeBtn.setOnClickListener(view -> setMode(2));
        coolModeBtn.setOnClickListener(view -> setMode(0));
        dryModeBtn.setOnClickListener(view -> setMode(1));
        autoModeBtn.setOnClickListener(view -> setMode(3));
        heatModeBtn.setOnClickListener(view -> setMode(4));

        tempUpBtn.setOnClickListener(view -> {
            // Fan mode (2) locks the temperature, and setMode greys both icons to show this.
            if (mode == 2) return;
            // Clamps at the ends: from 29 a tap gives 30, and at 30 a tap does nothing, so the
            // text is only redrawn when the value changes.
            if (temperature < 30) {
                temperature++;
                updateTempText();
            }
        });
        tempDownBtn.setOnClickListener(view -> {
            if (mode == 2) return;
            if (temperature > 20) {
                temperature--;
                updateTempText();
            }
        });

        lowFanBtn.setOnClickListener(view -> setFanSpeed(1));
        midFanBtn.setOnClickListener(view -> setFanSpeed(2));
        highFanBtn.setOnClickListener(view -> setFanSpeed(3));
        autoFanBtn.setOnClickListener(view -> setFanSpeed(0));

        // With the defaults this sends
        // {"mode":"FAN","temperature_set":28,"power_state":"0","fan_speed":"1"}.
        sendCardView.setOnClickListener(view -> {
            try {
                JSONObject jsonObject = new JSONObject();
                // Only the listeners and the initial value set mode, always to a value from 0 to
                // 4, so one case always matches.
                switch (mode) {
                    case 3:
                        jsonObject.put("mode", "AUTO");
                        break;
                    case 0:
                        jsonObject.put("mode", "COOL");
                        break;
                    case 4:
                        jsonObject.put("mode", "HEAT");
                        break;
                    case 1:
                        jsonObject.put("mode", "DRY");
                        break;
                    case 2:
                        jsonObject.put("mode", "FAN");
                        break;
                }
                // The temperature goes in as a number, while power and fan speed go in as strings
                // such as "1".
                jsonObject.put("temperature_set", temperature);
                jsonObject.put("power_state", String.valueOf(power));
                jsonObject.put("fan_speed", String.valueOf(fanSpeed));
                ((EmsGroupListActivity) getActivity()).sendControl(jsonObject);
                // Runs only after sendControl returns. Any exception, including a failed cast when
                // the host is not EmsGroupListActivity, is printed instead and the sheet stays
                // open.
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Clears all five mode buttons and resets the plus and minus icons to blue before marking the
     * chosen one, so leaving fan mode restores the active icons.
     */
    private void setMode(int i) {
        mode = i;
        fanModeBtn.setSelected(false);
        coolModeBtn.setSelected(false);
        dryModeBtn.setSelected(false);
        autoModeBtn.setSelected(false);
        heatModeBtn.setSelected(false);
        fanModeBtn.setTextColor(Color.parseColor("#1a1a1a"));
        coolModeBtn.setTextColor(Color.parseColor("#1a1a1a"));
        dryModeBtn.setTextColor(Color.parseColor("#1a1a1a"));
        heatModeBtn.setTextColor(Color.parseColor("#1a1a1a"));
        autoModeBtn.setTextColor(Color.parseColor("#1a1a1a"));
        tempDownBtn.setImageResource(R.drawable.icon_minus_blue);
        tempUpBtn.setImageResource(R.drawable.icon_plus_blue4);
        switch (mode) {
            case 3:
                autoModeBtn.setSelected(true);
                autoModeBtn.setTextColor(Color.WHITE);
                break;
            case 0:
                coolModeBtn.setSelected(true);
                coolModeBtn.setTextColor(Color.WHITE);
                break;
            case 4:
                heatModeBtn.setSelected(true);
                heatModeBtn.setTextColor(Color.WHITE);
                break;
            case 1:
                dryModeBtn.setSelected(true);
                dryModeBtn.setTextColor(Color.WHITE);
                break;
            case 2:
                fanModeBtn.setSelected(true);
                fanModeBtn.setTextColor(Color.WHITE);
                // Greyed icons match the early return in the temperature handlers while fan mode
                // is chosen.
                tempDownBtn.setImageResource(R.drawable.icon_minus_grey);
                tempUpBtn.setImageResource(R.drawable.icon_plus_grey2);
                break;
        }
    }

    /**
     * Turning power off only hides the mode, temperature and speed rows. Their values are kept and
     * still go into the sent JSON.
     */
    private void setPower(int i) {
        power = i;
        if (i == 0) {
            powerOffBtn.setSelected(true);
            powerOffBtn.setTextColor(Color.WHITE);
            powerOnBtn.setSelected(false);
            powerOnBtn.setTextColor(Color.parseColor("#1a1a1a"));
            modeLayout.setVisibility(View.GONE);
            tempLayout.setVisibility(View.GONE);
            speedLayout.setVisibility(View.GONE);
        } else {
            powerOffBtn.setSelected(false);
            powerOffBtn.setTextColor(Color.parseColor("#1a1a1a"));
            powerOnBtn.setSelected(true);
            powerOnBtn.setTextColor(Color.WHITE);
            modeLayout.setVisibility(View.VISIBLE);
            tempLayout.setVisibility(View.VISIBLE);
            speedLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateTempText() {
        // For example, 28 is shown as "28°C".
        String temp = String.format("%d°C", temperature);
        tempText.setText(temp);
    }

    /**
     * Synchronized, so two first calls at the same time still create only one dialog.
     */
    public static synchronized EmsGroupSheetDialog getInstance() {

        if (instance == null)
            instance = new EmsGroupSheetDialog();

        return instance;
    }

    /**
     * Works like setMode: it clears all four speed buttons, then selects and whitens the one that
     * matches the code.
     */
    private void setFanSpeed(int i) {
        fanSpeed = i;
        lowFanBtn.setSelected(false);
        midFanBtn.setSelected(false);
        highFanBtn.setSelected(false);
        autoFanBtn.setSelected(false);
        lowFanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        midFanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        highFanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        autoFanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        switch (fanSpeed) {
            case 1:
                lowFanBtn.setSelected(true);
                lowFanBtn.setTextColor(Color.WHITE);
                break;
            case 2:
                midFanBtn.setSelected(true);
                midFanBtn.setTextColor(Color.WHITE);
                break;
            case 3:
                highFanBtn.setSelected(true);
                highFanBtn.setTextColor(Color.WHITE);
                break;
            case 0:
                autoFanBtn.setSelected(true);
                autoFanBtn.setTextColor(Color.WHITE);
                break;
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // design_bottom_sheet is the Material container that holds the content. It is stretched to
        // full height before the behavior is set up.
        FrameLayout view = requireDialog().findViewById(R.id.design_bottom_sheet);

        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(view);
        // The large peek height and the expanded state open the sheet fully, and
        // setHideable(false) stops a drag from hiding it.
        bottomSheetBehavior.setPeekHeight(3000);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        bottomSheetBehavior.setHideable(false);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }
        });
    }


    @Override
    public void dismiss() {

        // Hides the keyboard while the view is still attached, before the fragment is dismissed.
        ViewUtils.hideKeyboard(getActivity(), getView());
        super.dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A cancel from the back key or an outside touch also goes through dismiss, so the
        // keyboard is hidden here too.
        dismiss();
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogBg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ems_group_sheet, container, false);

        findViews(view);
        setListeners();

        // The arguments must hold a "title"; with no arguments bundle this throws. For example,
        // "A" becomes the heading "A組冷氣控制".
        String text = String.format("%s組冷氣控制", getArguments().getString("title"));
        titleText.setText(text);

        // Pushes the kept field values onto the newly inflated views, so reopening the shared
        // instance shows the last selections.
        setPower(power);
        setMode(mode);
        updateTempText();
        setFanSpeed(fanSpeed);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The selections above are kept; only the views of this showing are released.
        closeIcon = null;
        titleLayout = speedLayout = tempLayout = modeLayout = null;
        titleText = powerOffBtn = powerOnBtn = fanModeBtn = coolModeBtn = heatModeBtn = dryModeBtn = null;
        autoModeBtn = tempText = lowFanBtn = midFanBtn = highFanBtn = autoFanBtn = null;
        tempDownBtn = tempUpBtn = null;
        sendCardView = null;
    }
}
