package image;

import android.widget.ImageView;

import photo.PhotoLoader;

/** The chat and family-verification screens' name for PhotoLoader's student photos. */
public final class ImageLoader {

    private ImageLoader() {
    }

    /** A student's photo at a school (null: the signed-in user's); see PhotoLoader.loadStudentPhoto. */
    public static void loadStudentPhoto(ImageView view, String school, Object id) {
        PhotoLoader.loadStudentPhoto(view, school, id);
    }
}
