package widget;

import android.content.Context;
import android.view.View;

import app.util.ViewStyler;

/**
 * Rounded, filled or outlined backgrounds for the chat, leave and gate screens: the names these
 * screens use, each set on a ViewStyler (sizes in dp, 4-value paddings top, bottom, left, right,
 * 4-value corner radii top-left, top-right, bottom-right, bottom-left).
 */
public class ShapeBuilder {

    private final ViewStyler styler;

    private ShapeBuilder(Context context) {
        styler = ViewStyler.of(context);
    }

    public static ShapeBuilder with(Context context) { return new ShapeBuilder(context); }
    public static ShapeBuilder of(Context context) { return with(context); }
    public static ShapeBuilder from(Context context) { return with(context); }
    public static ShapeBuilder create(Context context) { return with(context); }

    public ShapeBuilder solidColor(String color) {
        styler.solidColor(color);
        return this;
    }

    public ShapeBuilder setSolidColor(String color) { return solidColor(color); }
    public ShapeBuilder setColor(String color) { return solidColor(color); }
    public ShapeBuilder fillColor(String color) { return solidColor(color); }
    public ShapeBuilder fill(String color) { return solidColor(color); }
    public ShapeBuilder solid(String color) { return solidColor(color); }
    public ShapeBuilder backgroundColor(String color) { return solidColor(color); }

    /** Fill colour, and the fill shown while the view is pressed. */
    public ShapeBuilder setPressedColors(String color, String pressedColor) {
        styler.pressedColors(color, pressedColor);
        return this;
    }

    public ShapeBuilder stateColors(String color, String pressedColor) { return setPressedColors(color, pressedColor); }

    public ShapeBuilder cornerRadius(float radius) {
        styler.cornerRadius(radius);
        return this;
    }

    public ShapeBuilder setCornerRadius(float radius) { return cornerRadius(radius); }
    public ShapeBuilder setRadius(float radius) { return cornerRadius(radius); }
    public ShapeBuilder radius(float radius) { return cornerRadius(radius); }

    public ShapeBuilder cornerRadii(float tl, float tr, float br, float bl) {
        styler.cornerRadii(tl, tr, br, bl);
        return this;
    }

    public ShapeBuilder setCornerRadii(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }
    public ShapeBuilder setRadii(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }
    public ShapeBuilder corners(float tl, float tr, float br, float bl) { return cornerRadii(tl, tr, br, bl); }

    public ShapeBuilder stroke(float width, String color) {
        styler.stroke(width, color);
        return this;
    }

    public ShapeBuilder setStroke(float width, String color) { return stroke(width, color); }

    /** The stroke shown while the view is pressed. */
    public ShapeBuilder pressedStroke(float width, String color) {
        styler.pressedStroke(width, color);
        return this;
    }

    public ShapeBuilder padding(float t, float b, float l, float r) {
        styler.padding(t, b, l, r);
        return this;
    }

    public ShapeBuilder setPadding(float t, float b, float l, float r) { return padding(t, b, l, r); }
    public ShapeBuilder paddingEach(float t, float b, float l, float r) { return padding(t, b, l, r); }
    public ShapeBuilder paddingAll(float padding) { return padding(padding, padding, padding, padding); }
    public ShapeBuilder padding(float padding) { return paddingAll(padding); }

    public ShapeBuilder elevation(float elevation) {
        styler.elevation(elevation);
        return this;
    }

    public void applyTo(View... views) { styler.applyTo(views); }
    public void applyToAll(View... views) { applyTo(views); }
    public void applyToView(View... views) { applyTo(views); }
    public void apply(View... views) { applyTo(views); }
    public void into(View... views) { applyTo(views); }
}
