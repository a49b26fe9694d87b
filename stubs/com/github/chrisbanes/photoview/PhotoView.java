package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), which no registry serves: an
 * image view with only the members the app calls. It keeps the zoom bounds it is given and shows
 * the picture plainly, without pinch zoom.
 */
public class PhotoView extends AppCompatImageView {

    private float minimumScale = 1f;
    private float mediumScale = 1.75f;
    private float maximumScale = 3f;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMinimumScale(float scale) { minimumScale = scale; }

    public void setMediumScale(float scale) { mediumScale = scale; }

    public void setMaximumScale(float scale) { maximumScale = scale; }

    public float getMinimumScale() { return minimumScale; }

    public float getMediumScale() { return mediumScale; }

    public float getMaximumScale() { return maximumScale; }
}
