package tw.com.gartavan.app.scss12.schapp.models.app_album;

import android.os.Bundle;

import org.json.JSONObject;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * Adding an album (editType "create", from the school and class album tabs) or editing one
 * (editType "edit" with its albumData, from the album's photo list), of albumType "school" or
 * "class". The smallest screen its callers need: the title bar with the title they imply and the
 * album's name.
 */
public class AlbumEditActivity extends BaseActivity {

    private String editType = "";
    private String albumType = "";
    private JSONObject albumData = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_edit);

        editType = getIntent().hasExtra("editType") ? getIntent().getStringExtra("editType") : "";
        albumType = getIntent().hasExtra("albumType") ? getIntent().getStringExtra("albumType") : "";
        try {
            albumData = new JSONObject(getIntent().hasExtra("albumData") ? getIntent().getStringExtra("albumData") : "{}");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlleTextView albumNameText = findViewById(R.id.albumNameText);
        albumNameText.setText(albumData.optString("albumName"));

        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitleText(title());
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, navigationBar).commit();
    }

    /** "新增校園相簿", "編輯班級相簿" ... */
    String title() {
        return ("create".equals(editType) ? "新增" : "編輯") + ("class".equals(albumType) ? "班級相簿" : "校園相簿");
    }
}
