package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fluent builder of view backgrounds: a GradientDrawable (fill or gradient, corners, stroke, shape),
 * turned into a StateListDrawable when a pressed look is given (shown while pressed or selected),
 * set on views together with their padding, margins and elevation. Sizes are in dp unless the
 * member says px; 4-value paddings and margins go top, bottom, left, right; 4-value corner radii go
 * top-left, top-right, bottom-right, bottom-left. It also reads dimension resources.
 */
public class ViewStyler {

    private final Context context;
    private final float density;
    private int shape = GradientDrawable.RECTANGLE;
    private int gradientType = GradientDrawable.LINEAR_GRADIENT;
    private Integer fill, pressedFill, strokeColor, pressedStrokeColor, edgeColor, gravity;
    private int[] gradient, padding, margins;
    private Orientation orientation = Orientation.TOP_BOTTOM;
    private float radius, strokeWidth, pressedStrokeWidth, topEdge, bottomEdge;
    private float[] radii;
    private int inset;
    private Float elevation;

    private ViewStyler(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.strokeWidth = this.pressedStrokeWidth = density;
    }

    // ---- starting a style ----

    public static ViewStyler of(Context context) { return new ViewStyler(context); }
    public static ViewStyler from(Context context) { return of(context); }
    public static ViewStyler with(Context context) { return of(context); }
    public static ViewStyler getInstance(Context context) { return of(context); }

    /** A fresh style on the same context; this one is left as it is. */
    public ViewStyler reset() { return of(context); }
    public ViewStyler newStyle() { return reset(); }
    public ViewStyler create() { return reset(); }
    public ViewStyler builder() { return reset(); }
    public ViewStyler begin() { return reset(); }
    public ViewStyler createBuilder() { return reset(); }
    public ViewStyler newBuilder() { return reset(); }
    public ViewStyler newShape() { return reset(); }
    public ViewStyler cardStyle() { return reset(); }
    public ViewStyler background() { return reset(); }

    // ---- dimension resources ----

    /** The dimension in px, as Resources.getDimension gives it. */
    public float getDimension(int dimenRes) { return context.getResources().getDimension(dimenRes); }
    public float dimension(int dimenRes) { return getDimension(dimenRes); }
    public float getDimenPx(int dimenRes) { return getDimension(dimenRes); }
    public float dimenPx(int dimenRes) { return getDimension(dimenRes); }
    public float getScaledDimension(int dimenRes) { return getDimension(dimenRes); }

    /** The dimension in dp (px / density), the unit of this builder's sizes. */
    public float dp(int dimenRes) { return getDimension(dimenRes) / density; }
    public float getDimen(int dimenRes) { return dp(dimenRes); }
    public float dimen(int dimenRes) { return dp(dimenRes); }

    // ---- fill ----

    public ViewStyler solidColorInt(int color) {
        fill = color;
        gradient = null;
        return this;
    }

    public ViewStyler solidColor(String color) { return solidColorInt(Color.parseColor(color)); }
    public ViewStyler solid(String color) { return solidColor(color); }
    public ViewStyler color(String color) { return solidColor(color); }
    public ViewStyler color(int color) { return solidColorInt(color); }
    public ViewStyler setColor(String color) { return solidColor(color); }
    public ViewStyler background(String color) { return solidColor(color); }
    public ViewStyler backgroundColor(String color) { return solidColor(color); }
    public ViewStyler backgroundColor(int color) { return solidColorInt(color); }
    public ViewStyler setBackgroundColor(String color) { return solidColor(color); }
    public ViewStyler setBackgroundColor(int color) { return solidColorInt(color); }
    public ViewStyler backgroundHex(String color) { return solidColor(color); }
    public ViewStyler fillColor(String color) { return solidColor(color); }
    public ViewStyler setFillColor(String color) { return solidColor(color); }

    /** Fill from a colour resource. */
    public ViewStyler solidColorRes(int colorRes) { return solidColorInt(context.getColor(colorRes)); }

    /** Fill colour, and the fill shown while the view is pressed. */
    public ViewStyler pressedColors(String color, String pressedColor) {
        pressedFill = Color.parseColor(pressedColor);
        return solidColor(color);
    }

    public ViewStyler setPressedColors(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler pressColors(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler pressedBackground(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler selectorColors(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler stateColors(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler colorWithPressed(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler colorPair(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler colors(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler setColors(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler background(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler backgroundColors(String color, String pressedColor) { return pressedColors(color, pressedColor); }
    public ViewStyler setBackgroundColors(String color, String pressedColor) { return pressedColors(color, pressedColor); }

    // ---- gradient ----

    public ViewStyler gradient(String[] colors, Orientation orientation) {
        gradient = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            gradient[i] = Color.parseColor(colors[i]);
        }
        this.orientation = orientation;
        return this;
    }

    /** A top-to-bottom gradient. */
    public ViewStyler gradient(String startColor, String endColor) { return gradient(new String[]{startColor, endColor}, Orientation.TOP_BOTTOM); }
    public ViewStyler setGradient(String[] colors, Orientation orientation) { return gradient(colors, orientation); }
    public ViewStyler setGradient(String startColor, String endColor) { return gradient(startColor, endColor); }
    public ViewStyler gradientColors(String startColor, String endColor) { return gradient(startColor, endColor); }
    public ViewStyler setGradientColors(String startColor, String endColor) { return gradient(startColor, endColor); }

    /** GradientDrawable.LINEAR_GRADIENT, RADIAL_GRADIENT or SWEEP_GRADIENT. */
    public ViewStyler gradientType(int type) {
        gradientType = type;
        return this;
    }

    // ---- shape and corners ----

    /** GradientDrawable.RECTANGLE, OVAL, LINE or RING. */
    public ViewStyler shape(int shape) {
        this.shape = shape;
        return this;
    }

    public ViewStyler setShape(int shape) { return shape(shape); }
    public ViewStyler setShapeType(int shape) { return shape(shape); }
    public ViewStyler type(int shape) { return shape(shape); }
    public ViewStyler setType(int shape) { return shape(shape); }
    public ViewStyler style(int shape) { return shape(shape); }

    public ViewStyler cornerRadius(float radius) {
        this.radius = px(radius);
        this.radii = null;
        return this;
    }

    public ViewStyler radius(float radius) { return cornerRadius(radius); }
    public ViewStyler setCornerRadius(float radius) { return cornerRadius(radius); }
    public ViewStyler setRadius(float radius) { return cornerRadius(radius); }
    public ViewStyler corner(float radius) { return cornerRadius(radius); }
    public ViewStyler corners(float radius) { return cornerRadius(radius); }

    /** Each corner's radius in px: top-left, top-right, bottom-right, bottom-left. */
    public ViewStyler cornerRadiusPx(float tl, float tr, float br, float bl) {
        radii = new float[]{tl, tl, tr, tr, br, br, bl, bl};
        return this;
    }

    public ViewStyler setCornersPx(float tl, float tr, float br, float bl) { return cornerRadiusPx(tl, tr, br, bl); }

    /** Each corner's radius in dp: top-left, top-right, bottom-right, bottom-left. */
    public ViewStyler cornerRadii(float tl, float tr, float br, float bl) { return cornerRadiusPx(px(tl), px(tr), px(br), px(bl)); }
    public ViewStyler cornerRadiusDp(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }
    public ViewStyler cornerRadius(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }
    public ViewStyler setCornerRadii(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }
    public ViewStyler radius(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }
    public ViewStyler radii(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }
    public ViewStyler corners(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }
    public ViewStyler setCorners(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }

    // ---- stroke ----

    /** The stroke of the normal look. */
    public ViewStyler stroke(float width, String color) {
        strokeWidth = px(width);
        strokeColor = Color.parseColor(color);
        return this;
    }

    public ViewStyler setStroke(float width, String color) { return stroke(width, color); }
    public ViewStyler border(float width, String color) { return stroke(width, color); }

    /** The stroke width alone; a stroke is drawn once it has a colour (1 dp wide until set). */
    public ViewStyler strokeWidth(float width) {
        strokeWidth = px(width);
        return this;
    }

    public ViewStyler stroke(float width) { return strokeWidth(width); }
    public ViewStyler setStrokeWidth(float width) { return strokeWidth(width); }
    public ViewStyler borderWidth(float width) { return strokeWidth(width); }

    public ViewStyler setStrokeColor(int color) {
        strokeColor = color;
        return this;
    }

    /** The stroke shown while the view is pressed (or selected). */
    public ViewStyler pressedStroke(float width, String color) {
        pressedStrokeWidth = px(width);
        pressedStrokeColor = Color.parseColor(color);
        return this;
    }

    public ViewStyler setPressedStroke(float width, String color) { return pressedStroke(width, color); }
    public ViewStyler selectedStroke(float width, String color) { return pressedStroke(width, color); }

    /** Touch feedback: the stroke that shows while the view is pressed. */
    public ViewStyler ripple(float width, String color) { return pressedStroke(width, color); }

    /** A stroke that stays in every state. */
    public ViewStyler outline(float width, String color) { return stroke(width, color).pressedStroke(width, color); }

    /** A line of this width along the top edge only. */
    public ViewStyler strokeTop(float width, String color) {
        topEdge = px(width);
        edgeColor = Color.parseColor(color);
        return this;
    }

    /** A line of this width along the bottom edge only. */
    public ViewStyler strokeBottom(float width, String color) {
        bottomEdge = px(width);
        edgeColor = Color.parseColor(color);
        return this;
    }

    /** Space between the view's bounds and its background, on every side. */
    public ViewStyler inset(float inset) {
        this.inset = Math.round(px(inset));
        return this;
    }

    // ---- padding, margins, elevation, gravity ----

    public ViewStyler padding(float t, float b, float l, float r) {
        padding = px(l, t, r, b);
        return this;
    }

    public ViewStyler setPadding(float t, float b, float l, float r) { return padding(t, b, l, r); }
    public ViewStyler setPaddings(float t, float b, float l, float r) { return padding(t, b, l, r); }
    public ViewStyler paddingAll(float padding) { return padding(padding, padding, padding, padding); }
    public ViewStyler padding(float padding) { return paddingAll(padding); }
    public ViewStyler setPadding(float padding) { return paddingAll(padding); }
    public ViewStyler uniformPadding(float padding) { return paddingAll(padding); }
    public ViewStyler spacing(float padding) { return paddingAll(padding); }

    /** Layout margins, for views whose layout params have margins. */
    public ViewStyler setMargins(float t, float b, float l, float r) {
        margins = px(l, t, r, b);
        return this;
    }

    public ViewStyler elevation(float elevation) {
        this.elevation = px(elevation);
        return this;
    }

    public ViewStyler setElevation(float elevation) { return elevation(elevation); }

    /** Gravity of the content of TextViews and LinearLayouts. */
    public ViewStyler gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    // ---- applying ----

    public void applyTo(View... views) {
        for (View view : views) {
            if (view == null) {
                continue;
            }
            view.setBackground(build());
            if (padding != null) {
                view.setPadding(padding[0], padding[1], padding[2], padding[3]);
            }
            if (margins != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(margins[0], margins[1], margins[2], margins[3]);
                view.requestLayout();
            }
            if (elevation != null) {
                view.setElevation(elevation);
            }
            if (gravity != null && view instanceof TextView) {
                ((TextView) view).setGravity(gravity);
            } else if (gravity != null && view instanceof LinearLayout) {
                ((LinearLayout) view).setGravity(gravity);
            }
        }
    }

    public void apply(View... views) { applyTo(views); }
    public void applyToAll(View... views) { applyTo(views); }
    public void applyAll(View... views) { applyTo(views); }
    public void into(View... views) { applyTo(views); }

    private Drawable build() {
        Integer normalFill = gradient == null ? fill : null;
        Drawable background = shapeOf(normalFill, strokeWidth, strokeColor);
        if (pressedFill != null || pressedStrokeColor != null) {
            Drawable pressed = shapeOf(pressedFill != null ? pressedFill : normalFill, pressedStrokeWidth, pressedStrokeColor);
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, pressed);
            states.addState(new int[]{android.R.attr.state_selected}, pressed);
            states.addState(new int[]{}, background);
            background = states;
        }
        if (edgeColor != null) {
            LayerDrawable layers = new LayerDrawable(new Drawable[]{background, shapeOf(edgeColor, 0, null), shapeOf(edgeColor, 0, null)});
            layers.setLayerInset(0, 0, Math.round(topEdge), 0, Math.round(bottomEdge));
            layers.setLayerGravity(1, Gravity.TOP | Gravity.FILL_HORIZONTAL);
            layers.setLayerHeight(1, Math.round(topEdge));
            layers.setLayerGravity(2, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            layers.setLayerHeight(2, Math.round(bottomEdge));
            background = layers;
        }
        return inset > 0 ? new InsetDrawable(background, inset) : background;
    }

    /** A shape filled with the colour, or with the gradient when the colour is null. */
    private GradientDrawable shapeOf(Integer color, float strokeWidth, Integer strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setGradientType(gradientType);
        if (color != null) {
            drawable.setColor(color);
        } else if (gradient != null) {
            drawable.setOrientation(orientation);
            drawable.setColors(gradient);
        }
        if (radii != null) {
            drawable.setCornerRadii(radii);
        } else {
            drawable.setCornerRadius(radius);
        }
        if (strokeColor != null) {
            drawable.setStroke(Math.round(strokeWidth), strokeColor);
        }
        return drawable;
    }

    private float px(float dp) {
        return dp * density;
    }

    private int[] px(float l, float t, float r, float b) {
        return new int[]{Math.round(px(l)), Math.round(px(t)), Math.round(px(r)), Math.round(px(b))};
    }
}
