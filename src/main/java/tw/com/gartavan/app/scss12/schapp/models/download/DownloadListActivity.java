// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.download;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * A module's download area, opened from the contact book's school-wide class list (extra
 * program_name: the module's prog_name_en): a navigation bar titled 下載專區 and the module's name.
 */
public class DownloadListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_hm_book_plain);
        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null,
                Color.WHITE, (View v) -> finish()));
        bar.setTitleText("下載專區");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.modeltopLayout, bar);
        ft.commit();
        String programName = getIntent().getStringExtra("program_name");
        ((AlleTextView) findViewById(R.id.infoText)).setText(programName == null ? "" : programName);
    }
}
