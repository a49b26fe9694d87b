// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import android.os.Bundle;

import org.json.JSONObject;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * Editing one photo's details (its photoData, from the photo's detail screen). The smallest screen
 * its caller needs: the title bar and the photo's name.
 */
public class AlbumPhotoEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_photo_edit);

        JSONObject photoData = new JSONObject();
        try {
            photoData = new JSONObject(getIntent().hasExtra("photoData") ? getIntent().getStringExtra("photoData") : "{}");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlleTextView photoNameText = findViewById(R.id.photoNameText);
        photoNameText.setText(photoData.optString("picName"));

        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitleText("編輯相片");
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, navigationBar).commit();
    }
}
