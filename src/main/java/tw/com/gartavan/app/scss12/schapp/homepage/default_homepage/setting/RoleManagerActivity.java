package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.os.Bundle;

import base.BaseActivity;
import data.RoleRepository;
import model.RoleInfo;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** 切換身分 (settings): the account's roles, as the server listed them. */
public class RoleManagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_simple);
        AlleTextView contentText = findViewById(R.id.contentText);
        contentText.setText(rolesText());
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("切換身分");
    }

    private String rolesText() {
        StringBuilder text = new StringBuilder();
        for (RoleInfo role : RoleRepository.getInstance(this).getRoles()) {
            text.append(role.getSchName()).append(' ').append(role.getPosName()).append('\n');
        }
        return text.length() == 0 ? "沒有其他身分" : text.toString().trim();
    }
}
