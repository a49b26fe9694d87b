/*
 * Builds and styles an app title bar as a fragment. Static factories make image, text and
 * image-plus-text views that callers hand to the bar, and instance setters store colour, corner
 * radii, margins, title, title images and side views in fields. onCreateView inflates the layout,
 * binds its views and copies the stored state into them in one pass. resolveBarColor picks the
 * default colour from the signed-in user's type and two feature flags. A static host class name
 * and pending flag link applyStatusBarStyle, onCreate and the layout pass, so content is pushed
 * below a transparent status bar only for bars under the activity class that was styled.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import feature.FeatureFlags;

import model.UserProfile;

import app.util.ViewStyler;
import app.util.ViewUtils;

/**
 * Fragment that draws a coloured title bar with optional images beside the title and
 * caller-supplied views at both ends. Setters only store values, and refreshViews copies them into
 * the views; only onCreateView calls refreshViews, so configure the bar before its view is
 * created. setTitle and setBackgroundVisibility are the exceptions and act on live views (a title
 * set before the view exists is kept for it).
 */
public class NavigationBar extends Fragment {
    /**
     * Shared by every instance. applyStatusBarStyle records the class of the context it styled and
     * marks the insets as pending. r1 clears the flag when getActivity()'s class name differs, so only bars
     * under that same class get the status-bar offset.
     */
    private static String lastHostClassName;
    private static boolean statusBarInsetsPending;

    /**
     * Class name after the last dot, e.g. tw.com.gartavan.app.scss12.schapp.pub.NavigationBar
     * gives NavigationBar; a subclass yields its own name because getClass is used.
     */
    private final String simpleClassName;
    private RelativeLayout backgroundLayout;
    private RelativeLayout contentLayout;
    private LinearLayout titleLayout;
    private ImageView titleLeftImage;
    private ImageView titleRightImage;
    private AlleTextView titleText;
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;

    /**
     * ARGB colour handed to ViewStyler; it stays 0 until resetState or a setter runs.
     */
    private int barColor;
    /**
     * Corner radii in pixels, passed by refreshViews in top-left, top-right, bottom-right,
     * bottom-left order.
     */
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomRightRadius;
    private float bottomLeftRadius;
    /**
     * Pixel margins above and below content_layout; when the status-bar offset applies, the top
     * one is added to the inset.
     */
    private int contentTopMargin = 0;
    private int contentBottomMargin = 0;
    private String titleValue = "";
    private View.OnClickListener titleClickListener = null;

    /**
     * Left title image: resource 0 hides it, size is its height, margin is applied as its right
     * margin, and a null tint clears any tint.
     */
    private int leftImageRes = 0;
    private int leftImageSize = 0;
    private int leftImageMargin = 0;
    private Integer leftImageTint = null;

    /**
     * Mirror of the left image fields, except that the margin is applied as a left margin.
     */
    private int rightImageRes = 0;
    private int rightImageSize = 0;
    private int rightImageMargin = 0;
    private Integer rightImageTint = null;

    /**
     * Side views in the order they were added; refreshViews puts them in the containers, left in
     * this order and right in reverse.
     */
    private List leftViews = new ArrayList();
    private List rightViews = new ArrayList();

    public NavigationBar() {
        simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    }

    /**
     * Null width wraps content and null height falls back to pic_size_2; given sizes are rounded,
     * so 31.5f becomes 32 px. adjustViewBounds lets the bounds follow the drawable's aspect ratio,
     * and setMaxHeight limits that to pic_size_2. A null tint leaves the drawable untinted. Even a
     * null listener makes the view clickable, because setOnClickListener does that for any
     * argument.
     */
    public static ImageView createImageView(Context context, int imageRes, Float viewWidth, Float viewHeight, Integer tintColor,
            View.OnClickListener listener) {
        ImageView imageView = new ImageView(context);
        int width = viewWidth == null ? LinearLayout.LayoutParams.WRAP_CONTENT : Math.round(viewWidth);
        int height = viewHeight == null ? (int) App.getInstance().getResources().getDimension(R.dimen.pic_size_2) : Math.round(viewHeight);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        imageView.setAdjustViewBounds(true);
        imageView.setMaxHeight((int) App.getInstance().getResources().getDimension(R.dimen.pic_size_2));
        imageView.setImageResource(imageRes);
        if (tintColor != null) {
            imageView.setImageTintList(ColorStateList.valueOf(tintColor));
        }
        imageView.setOnClickListener(listener);
        return imageView;
    }

    public static LinearLayout createImageTextLayout(Context context, int imageRes, Float imageWidth, Float imageHeight, Integer imageColor,
            String titleStr, Float titleSize, Integer textColor, View.OnClickListener listener) {
        // Image then text side by side and centred, in a wrap-content row that holds the only
        // click listener.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);

        View imageView = createImageView(context, imageRes, imageWidth, imageHeight, imageColor, null);
        View textView = createTextView(context, titleStr, titleSize, textColor, null);
        // setOnClickListener in the child factories made both children clickable. Turning that off
        // lets taps on the image or text reach the row's listener.
        imageView.setClickable(false);
        textView.setClickable(false);
        linearLayout.addView(imageView);
        linearLayout.addView(textView);
        linearLayout.setOnClickListener(listener);

        return linearLayout;
    }

    public static TextView createTextView(Context context, String strValue, Float viewSize, Integer textColor,
            View.OnClickListener listener) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // jsoup's isBlank is true for null, empty or whitespace-only strings, and each of these
        // becomes empty text.
        textView.setText(StringUtil.isBlank(strValue) ? "" : strValue);

        // Font size in pixels: null takes text_size_title1, and any size above text_size_title2 is
        // also replaced by text_size_title1. For example, if title2 were 20 px, passing 24f would
        // give title1 while 18f would be kept.
        Float fontSize = viewSize == null ? App.getInstance().getResources().getDimension(R.dimen.text_size_title1) : viewSize;
        fontSize = fontSize.compareTo(App.getInstance().getResources().getDimension(R.dimen.text_size_title2)) > 0 ?
                App.getInstance().getResources().getDimension(R.dimen.text_size_title1) : fontSize;
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the pixel size is run through ViewUtils.pxToDp
        // and the result is applied as sp.
        textView.setTextSize(2, ViewUtils.pxToDp(fontSize, context));
        // A null colour means white.
        textView.setTextColor(textColor == null ? Color.WHITE : textColor);
        textView.setOnClickListener(listener);

        return textView;
    }

    /**
     * Starts from #474b90, which is kept for a type not listed below; no profile counts as
     * tourist. Flag 13 overrides every type, and flag 16 applies only when 13 is off. For example,
     * type std with only flag 16 on gives #89AF4D rather than #295b61.
     */
    public static int resolveBarColor() {
        String userType = "tourist";
        UserProfile profile = AccountManager.getInstance().getUserProfile();
        if (profile != null) {
            userType = profile.getUserType();
        }
        int color = Color.parseColor("#474b90");
        switch (userType) {
            case "par":
                color = Color.parseColor("#185074");
                break;
            case "sch":
            case "sol":
                color = Color.parseColor("#007ba0");
                break;
            case "std":
                color = Color.parseColor("#295b61");
                break;
            case "tourist":
            case "crd":
                color = Color.parseColor("#442e81");
                break;
            default:
                break;
        }
        if (FeatureFlags.isEnabled(13)) {
            color = Color.parseColor("#12a155");
        } else if (FeatureFlags.isEnabled(16)) {
            color = Color.parseColor("#89AF4D");
        }

        return color;
    }

    /**
     * Loads defaults into every stored setting: margins and image sizes come from dimension
     * resources and the colour from resolveBarColor. Only createDefault calls it, so a bar made
     * with the bare constructor keeps the field initializers instead, with colour 0, margins 0 and
     * image sizes 0.
     */
    private void resetState() {
        barColor = resolveBarColor();
        topLeftRadius = 0F;
        topRightRadius = 0F;
        bottomRightRadius = 0F;
        bottomLeftRadius = 0F;
        contentTopMargin = (int) App.getInstance().getResources().getDimension(R.dimen.margin_half);
        contentBottomMargin = (int) App.getInstance().getResources().getDimension(R.dimen.margin_half);
        titleValue = "";
        titleClickListener = null;
        leftImageRes = 0;
        leftImageSize = (int) App.getInstance().getResources().getDimension(R.dimen.pic_size);
        leftImageMargin = (int) App.getInstance().getResources().getDimension(R.dimen.margin_half);
        leftImageTint = null;
        rightImageRes = 0;
        rightImageSize = (int) App.getInstance().getResources().getDimension(R.dimen.pic_size);
        rightImageMargin = (int) App.getInstance().getResources().getDimension(R.dimen.margin_half);
        rightImageTint = null;
        leftViews.clear();
        rightViews.clear();
    }

    /**
     * newInstance, create and getInstance all forward here.
     */
    public static NavigationBar createDefault() {
        NavigationBar navigationBar = new NavigationBar();
        navigationBar.resetState();
        return navigationBar;
    }

    // The names some screens build the bar by: newInstance, createButton and setLeftButton.
    public static NavigationBar newInstance() { return createDefault(); }
    public static NavigationBar create() { return createDefault(); }

    public static ImageView createButton(Context context, int imageRes, Float viewWidth, Float viewHeight, Integer tintColor,
            View.OnClickListener listener) {
        return createImageView(context, imageRes, viewWidth, viewHeight, tintColor, listener);
    }

    public void setLeftButton(View view) { addLeftView(view); }
    /**
     * Appends with zero margin, like addRightView, so each call adds another view instead of
     * replacing the last one.
     */
    public void setRightButton(View view) { addRightView(view); }
    public void setBarStyle(int color) { setBarColor(color); }

    public static ImageView createImageButton(Context context, int imageRes, Float viewWidth, Float viewHeight, Integer tintColor,
            View.OnClickListener listener) {
        return createImageView(context, imageRes, viewWidth, viewHeight, tintColor, listener);
    }

    // The names the lunch screens use: createIconView, createTextButton, setLeftView, addRightView(view, margin).
    public static ImageView createIconView(Context context, int imageRes, Float viewWidth, Float viewHeight, Integer tintColor,
            View.OnClickListener listener) {
        return createImageView(context, imageRes, viewWidth, viewHeight, tintColor, listener);
    }

    public static ImageView createIcon(Context context, int imageRes, Float viewWidth, Float viewHeight, Integer tintColor,
            View.OnClickListener listener) {
        return createImageView(context, imageRes, viewWidth, viewHeight, tintColor, listener);
    }

    public void addLeftButton(View view) { addLeftView(view); }
    public void setBarColor(String colorString) { setBarColorFromString(colorString); }

    public static LinearLayout createTextButton(Context context, int imageRes, Float imageWidth, Float imageHeight, Integer imageColor,
            String titleStr, Float titleSize, Integer textColor, View.OnClickListener listener) {
        return createImageTextLayout(context, imageRes, imageWidth, imageHeight, imageColor, titleStr, titleSize, textColor, listener);
    }

    // The school-security settings' text-only button: createTextButton(context, text, size, colour, listener).
    public static TextView createTextButton(Context context, String strValue, Float viewSize, Integer textColor,
            View.OnClickListener listener) {
        // Overloads the image-and-text createTextButton; Java picks this one when the second
        // argument is a String.
        return createTextView(context, strValue, viewSize, textColor, listener);
    }

    /**
     * Appends like addLeftView and does not replace earlier left views.
     */
    public void setLeftView(View view) { addLeftView(view); }

    public void addRightView(View view, Float marginRight) { addRightViewWithMargin(view, marginRight); }

    // The citizen card list's name for addRightViewWithMargin.
    public void setRightView(View view, Float marginRight) { addRightViewWithMargin(view, marginRight); }

    // The overseas-travel screens' names for addRightViewWithMargin.
    public void addRightButton(View view, Float marginRight) { addRightViewWithMargin(view, marginRight); }
    public void setRightButton(View view, Float marginRight) { addRightViewWithMargin(view, marginRight); }

    // The message list's name for createImageTextLayout.
    public static LinearLayout createIconTextButton(Context context, int imageRes, Float imageWidth, Float imageHeight, Integer imageColor,
            String titleStr, Float titleSize, Integer textColor, View.OnClickListener listener) {
        return createImageTextLayout(context, imageRes, imageWidth, imageHeight, imageColor, titleStr, titleSize, textColor, listener);
    }

    // The album screens' names: createIconButton, and setStyle / setBarTheme for the module's title.
    public static ImageView createIconButton(Context context, int imageRes, Float viewWidth, Float viewHeight, Integer tintColor,
            View.OnClickListener listener) {
        return createImageView(context, imageRes, viewWidth, viewHeight, tintColor, listener);
    }

    public void setStyle(String title) { setTitleText(title); }

    public void setBarTheme(String title) { setTitleText(title); }

    // The geo-fencing panel names its screen before adding the bar; the bar reaches the screen
    // through its fragment host once added, so there is nothing more to keep.
    public void setActivity(Activity activity) { }

    // The homepages' names: getInstance (a new bar), attach (applyStatusBar), setMargins and
    // setIconMargin (setContentMargins), setMode (setBarColor), createTitleText (createTextView),
    // addCenterView and addTitleView (the title at the left), setBarVisibility
    // (setBackgroundVisibility), getStatusBarColor (resolveBarColor).
    public static NavigationBar getInstance() { return createDefault(); }
    public void attach(Context context) { applyStatusBar(context); }
    public void setMargins(Float topMargin, Float bottomMargin) { setContentMargins(topMargin, bottomMargin); }
    public void setIconMargin(Float topMargin, Float bottomMargin) { setContentMargins(topMargin, bottomMargin); }
    public void setMode(int color) { setBarColor(color); }
    public static TextView createTitleText(Context context, String strValue, Float viewSize, Integer textColor,
            View.OnClickListener listener) {
        return createTextView(context, strValue, viewSize, textColor, listener);
    }
    public void addCenterView(View view, Float marginLeft) { addLeftViewWithMargin(view, marginLeft); }
    public void addTitleView(View view, Float marginLeft) { addLeftViewWithMargin(view, marginLeft); }
    public void setBarVisibility(int visibility) { setBackgroundVisibility(visibility); }
    public static int getStatusBarColor() { return resolveBarColor(); }

    /**
     * All of these ids must exist in fragment_navigation_bar, because the containers are used at
     * once and refreshViews reads the rest without null checks.
     */
    private void bindViews(View view) {
        backgroundLayout = view.findViewById(R.id.background_layout);
        contentLayout = view.findViewById(R.id.content_layout);
        titleLayout = view.findViewById(R.id.title_layout);
        titleLeftImage = view.findViewById(R.id.title_left_img);
        titleRightImage = view.findViewById(R.id.title_right_img);
        titleText = view.findViewById(R.id.title_text);
        leftContainer = view.findViewById(R.id.left_container);
        rightContainer = view.findViewById(R.id.right_container);
        // bringToFront moves each container to the end of its parent's children, so it draws above
        // overlapping siblings such as the title and gets their touches first.
        leftContainer.bringToFront();
        rightContainer.bringToFront();
    }

    /**
     * Callers must run bindViews first. Layout params are changed in place without
     * setLayoutParams; this works because onCreateView calls it before the views are first laid
     * out.
     */
    private void refreshViews() {
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.topMargin = contentTopMargin;
        contentParams.bottomMargin = contentBottomMargin;
        // Runs after the plain margins are set, since the inset listener adds contentTopMargin to
        // the inset it reads.
        adjustTopMarginForStatusBar();

        // Paints backgroundLayout with barColor and the four radii, using the host activity as the
        // context.
        ViewStyler.of(getActivity())
                .color(barColor)
                .radii(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius)
                .apply(backgroundLayout);

        titleLeftImage.setVisibility(leftImageRes != 0 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams leftImageParams = (LinearLayout.LayoutParams) titleLeftImage.getLayoutParams();
        leftImageParams.height = leftImageSize;
        leftImageParams.rightMargin = leftImageMargin;
        // Clears any drawable already set, so resource 0 leaves the image both gone and empty.
        titleLeftImage.setImageDrawable(null);
        if (leftImageRes != 0) {
            titleLeftImage.setImageResource(leftImageRes);
            // A null tint passes null, which removes a tint instead of keeping it.
            titleLeftImage.setImageTintList(leftImageTint == null ? null : ColorStateList.valueOf(leftImageTint));
        }

        titleRightImage.setVisibility(rightImageRes != 0 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams rightImageParams = (LinearLayout.LayoutParams) titleRightImage.getLayoutParams();
        rightImageParams.height = rightImageSize;
        // Uses leftMargin where the left image uses rightMargin.
        rightImageParams.leftMargin = rightImageMargin;
        titleRightImage.setImageDrawable(null);
        if (rightImageRes != 0) {
            titleRightImage.setImageResource(rightImageRes);
            titleRightImage.setImageTintList(rightImageTint == null ? null : ColorStateList.valueOf(rightImageTint));
        }

        titleText.setText(titleValue);
        titleLayout.setOnClickListener(titleClickListener);
        // setOnClickListener makes the layout clickable even for null, so this turns clickability
        // back off when no listener is stored; otherwise the bare title would still take taps.
        titleLayout.setClickable(titleClickListener != null);

        // An empty list leaves the container's inflated children untouched. Each stored view is
        // first detached from any old container, since addView throws IllegalStateException for a
        // view that still has a parent, as when the view is created again.
        if (leftViews.size() > 0) {
            leftContainer.removeAllViews();
            // A view added twice is moved, not copied: the second pass detaches it from
            // leftContainer and appends it again, so it shows once, in its later position.
            for (View view : (List<View>) leftViews) {
                detachFromParent(view);
                leftContainer.addView(view);
            }
        }

        // Added in reverse so the first added view ends up at the far right
        if (rightViews.size() > 0) {
            rightContainer.removeAllViews();
            for (int index = rightViews.size() - 1; index >= 0; index--) {
                View view = (View) rightViews.get(index);
                detachFromParent(view);
                rightContainer.addView(view);
            }
        }
    }

    private static void detachFromParent(View view) {
        // Only a ViewGroup parent is detached; a view with no parent is left as it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    // Pushes the content below the status bar once the layout has been measured
    private void adjustTopMarginForStatusBar() {
        // Nothing is scheduled unless applyStatusBarStyle set the flag and onCreate kept it; the
        // plain margin from refreshViews then stands.
        if (statusBarInsetsPending) {
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        Window window = ((Activity) getActivity()).getWindow();
                        WindowInsets insets = window.getDecorView().getRootWindowInsets();
                        // On API 30 and later with insets available, the status bar inset is read.
                        // Otherwise the framework dimension status_bar_height is used; if that
                        // name is missing, getIdentifier returns 0, the lookup throws, and the
                        // catch absorbs it.
                        int top = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null ?
                                insets.getInsets(WindowInsets.Type.statusBars()).top
                                : App.getInstance().getResources().getDimensionPixelOffset(getActivity().getResources()
                                .getIdentifier("status_bar_height", "dimen", "android"));

                        // A zero or negative inset falls back to pic_size_15.
                        if (top <= 0) {
                            top = App.getInstance().getResources().getDimensionPixelOffset(R.dimen.pic_size_15);
                        }

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout
                                .getLayoutParams();
                        // Inset plus the configured margin; for example, a 63 px inset and a 12 px
                        // contentTopMargin give 75 px.
                        params.topMargin = top + contentTopMargin;
                        contentLayout.setLayoutParams(params);
                        // Removed only after the update succeeds, so the margin is set once. If
                        // anything above throws, the listener stays and the next layout pass tries
                        // again.
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception exception) {
                        // Failures are only logged, and content keeps the margin set in
                        // refreshViews.
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sets or clears one bit in the window's flags and writes the attributes back. For example, on
     * false with FLAG_TRANSLUCENT_STATUS turns only that bit to 0 and keeps all other flags.
     */
    private void setWindowFlag(Activity activity, int flag, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (on) {
            layoutParams.flags |= flag;
        } else {
            layoutParams.flags &= ~flag;
        }
        window.setAttributes(layoutParams);
    }

    public void addLeftView(View view) {
        addLeftViewWithMargin(view, 0F);
    }

    /**
     * The view's params must be null or LinearLayout.LayoutParams, or the cast throws
     * ClassCastException, and marginLeft must be non-null for Math.round. Only the left margin is
     * overwritten; width, height and other margins are kept. The view is only recorded here and
     * enters the container at the next refreshViews.
     */
    public void addLeftViewWithMargin(View view, Float marginLeft) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.leftMargin = Math.round(marginLeft);
        view.setLayoutParams(layoutParams);
        leftViews.add(view);
    }

    public void addRightView(View view) {
        addRightViewWithMargin(view, 0F);
    }

    /**
     * Same rules as addLeftViewWithMargin, but it sets rightMargin; adding A then B lays out B
     * then A.
     */
    public void addRightViewWithMargin(View view, Float marginRight) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.rightMargin = Math.round(marginRight);
        view.setLayoutParams(layoutParams);
        rightViews.add(view);
    }

    public void setTitle(String title) {
        // Writes straight to the live view and leaves titleValue alone, so a re-created view
        // returns to titleValue. Blank titles are ignored; a title given before onCreateView is
        // kept as titleValue and shown when the view is made.
        if (StringUtil.isBlank(title) || titleText == null) {
            setTitleText(title);
            return;
        }
        titleText.setText(title);
    }

    /**
     * Stored only. The colour reaches the view in refreshViews, so a call made after onCreateView
     * shows only on a newly created view.
     */
    public void setBarColor(int color) {
        barColor = color;
    }

    public void setBarColorFromString(String colorString) {
        if (StringUtil.isBlank(colorString)) {
            return;
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        setBarColor(Color.parseColor(colorString));
    }

    /**
     * The Float arguments are unboxed, so each must be non-null; setCornerRadiiRes can keep chosen
     * corners instead.
     */
    public void setCornerRadii(Float topLeft, Float topRight, Float bottomRight, Float bottomLeft) {
        topLeftRadius = topLeft;
        topRightRadius = topRight;
        bottomRightRadius = bottomRight;
        bottomLeftRadius = bottomLeft;
    }

    public void setCornerRadiiRes(Integer topLeft, Integer topRight, Integer bottomRight, Integer bottomLeft) {
        // A null or 0 resource id keeps that corner's current radius; for example, (a dimen id,
        // null, null, 0) changes only the top-left corner.
        float tl = topLeft == null || topLeft == 0 ? topLeftRadius : App.getInstance().getResources().getDimension(topLeft);
        float tr = topRight == null || topRight == 0 ? topRightRadius : App.getInstance().getResources().getDimension(topRight);
        float br = bottomRight == null || bottomRight == 0 ? bottomRightRadius : App.getInstance().getResources().getDimension(bottomRight);
        float bl = bottomLeft == null || bottomLeft == 0 ? bottomLeftRadius : App.getInstance().getResources().getDimension(bottomLeft);
        setCornerRadii(tl, tr, br, bl);
    }

    public void setContentMargins(Float topMargin, Float bottomMargin) {
        // Null keeps the current margin, and values round to whole pixels, so 7.6f becomes 8 and
        // 7.4f becomes 7.
        contentTopMargin = topMargin == null ? contentTopMargin : Math.round(topMargin);
        contentBottomMargin = bottomMargin == null ? contentBottomMargin : Math.round(bottomMargin);
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        // Null makes the title non-clickable at the next refreshViews.
        titleClickListener = listener;
    }

    public void setLeftImage(Integer imageRes, Integer imageSize) {
        // Uses margin_half as the margin, falls back to pic_size when the size is null, and clears
        // any tint.
        setLeftImageSize(imageRes, imageSize, (int) App.getInstance().getResources().getDimension(R.dimen.margin_half));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setLeftImageSize(Integer imageRes, Integer imageSize, Integer imageMargin) {
        // A null size is resolved here and again in setLeftImageStyle, and the tint is always
        // reset to null.
        setLeftImageStyle(imageRes, imageSize == null ? (int) App.getInstance().getResources().getDimension(R.dimen.pic_size) : imageSize,
                imageMargin, null);
    }

    public void setLeftImageStyle(Integer imageRes, Integer imageSize, Integer imageMargin, Integer imageTint) {
        // imageRes is unboxed, so it must be non-null; 0 hides the left image at the next
        // refreshViews.
        leftImageRes = imageRes;
        leftImageSize = imageSize == null ? (int) App.getInstance().getResources().getDimension(R.dimen.pic_size) : imageSize;
        leftImageMargin = imageMargin == null ? (int) App.getInstance().getResources().getDimension(R.dimen.margin_half) : imageMargin;
        leftImageTint = imageTint;
    }

    public void setTitleText(String title) {
        // A blank title leaves the previous title in place instead of clearing it.
        if (StringUtil.isBlank(title)) {
            return;
        }
        titleValue = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Compares the host activity's class with the one recorded by applyStatusBarStyle. On
        // first use or a mismatch, it records this host and drops the pending offset. For example,
        // styling activity A and then showing a bar in B clears the flag, and a later bar in A
        // gets no offset until A is styled again.
        if (lastHostClassName == null || !lastHostClassName.equals(getActivity().getClass().getName())) {
            lastHostClassName = getActivity().getClass().getName();
            statusBarInsetsPending = false;
        }
    }

    public void setBackgroundVisibility(int visibility) {
        // Acts only on the live view; before onCreateView the call is dropped and nothing is
        // stored for later.
        if (backgroundLayout == null) {
            return;
        }
        backgroundLayout.setVisibility(visibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_navigation_bar, container, false);
        // Must come before refreshViews, which reads the bound fields.
        bindViews(view);
        refreshViews();
        return view;
    }

    public void applyStatusBar(Context context) {
        applyStatusBarStyle(context, false);
    }

    public void applyStatusBarStyle(Context context, boolean lightSystemBars) {
        // The context must be an Activity, or the cast throws ClassCastException. Translucent
        // status is cleared because a window with it ignores setStatusBarColor, and
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content run under the now transparent status
        // bar. lightSystemBars adds LIGHT_STATUS_BAR for dark status icons. Call this before the
        // bar's onCreateView, where the pending flag is read.
        Activity activity = (Activity) context;
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (lightSystemBars) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // Records the styled class for onCreate to compare against; the flag is shared by all
        // bars.
        lastHostClassName = context.getClass().getName();
        statusBarInsetsPending = true;
    }
}
