package tw.com.gartavan.app.scss12.schapp.account.tea_regist;

import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The teacher registration's last step: shows the registered account (extras account, password)
 * and signs in with it: the login button hands both back under result code 105.
 */
public class AccountTeacherRegisterSuccessActivity extends BaseActivity {

    static final int RESULT_SIGN_IN = 105;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_teacher_register_success);
        String account = getIntent().getStringExtra("account");
        String password = getIntent().getStringExtra("password");
        ((AlleTextView) findViewById(R.id.accountText)).setText("帳號：" + account);
        findViewById(R.id.loginBtn).setOnClickListener(v -> {
            setResult(RESULT_SIGN_IN, new Intent().putExtra("account", account).putExtra("password", password));
            finish();
        });
    }
}
