/*
 * Helpers for converting between dp and pixels by display density, hiding the soft keyboard, and
 * measuring a view's natural width.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import tw.com.gartavan.app.scss12.schapp.pub.App;

public abstract class ViewUtils {

  public static float dpToPx(float dp, Context ctx) {
    return dp * getDensity(ctx);
  }

  public static float pxToDp(float px, Context ctx) {
    return px / getDensity(ctx);
  }

  /**
   * A null context falls back to the application context; e.g. density 2.0 turns 16 dp into 32 px,
   * and 32 px back into 16 dp.
   */
  public static float getDensity(Context ctx) {
    if (ctx == null)
      return App.getAppContext().getResources().getDisplayMetrics().density;
    else
      return ctx.getResources().getDisplayMetrics().density;
  }

  public static void hideKeyboard(Context context, View view) {
    // Does nothing without a view, since its window token is needed to hide the keyboard.
    if(view != null) {
      InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static int measureWidth(Context ctx, View view) {
    return measureViewWidth(ctx, view);
  }

  public static int measureViewWidth(Context ctx, View view)  {
    // The view must not already have a parent, or addView throws; it is detached again before
    // returning so it can be added elsewhere.
    FrameLayout parent = new FrameLayout(ctx);
    parent.addView(view, new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    int parentW = 1000;
    int parentH = 1000;
    view.forceLayout();
    // 1000 passed as a raw MeasureSpec has zero mode bits, which means UNSPECIFIED, so the
    // measured width is what the view asks for and is not capped at 1000.
    view.measure(parentW, parentH);
    int w = view.getMeasuredWidth();
    parent.removeAllViews();
    return w;
  }

} // end class
