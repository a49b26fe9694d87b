// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/**
 * The photo's edit screen, opened from PhotoDetailActivity with its extras ("id": the photo,
 * "idarray": the photos of the list). The detail screen reloads the photo when it returns.
 */
public class PhotoEditActivity extends BaseActivity {

    private int photoId;
    private int[] photoIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_photo_edit);
        photoId = getIntent().getIntExtra("id", 0);
        photoIds = getIntent().getIntArrayExtra("idarray");
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("編輯照片");
    }
}
