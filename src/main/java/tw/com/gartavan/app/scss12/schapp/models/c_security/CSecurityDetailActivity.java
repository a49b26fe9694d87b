// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.c_security;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.ischool.ntpc.R;

/** A case named in an early warning: shows the case number ("case_no") that the list passes. */
public class CSecurityDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csecurity_detail);

        NavigationBar navigationBar = NavigationBar.newInstance();
        ImageView btnClose = NavigationBar.createImageButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish());
        navigationBar.setLeftButton(btnClose);
        navigationBar.setTitleText("個案資料");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_navigation_bar, navigationBar);
        ft.commit();

        TextView tvCaseNo = findViewById(R.id.tv_case_no);
        tvCaseNo.setText(getIntent().getStringExtra("case_no"));
    }
}
