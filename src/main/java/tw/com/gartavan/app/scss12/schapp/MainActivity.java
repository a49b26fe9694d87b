package tw.com.gartavan.app.scss12.schapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import account.AccountManager;
import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;

/**
 * The launcher: sends a signed-out user to sign-in, with the extras it was opened with, and a
 * signed-in one to the homepage.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next = AccountManager.getInstance().getUserProfile() != null
                ? BaseHomepageActivity.getHomepageClass(this) : AccountLoginActivity.class;
        Intent intent = new Intent(this, next);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
