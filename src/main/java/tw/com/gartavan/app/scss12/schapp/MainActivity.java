package tw.com.gartavan.app.scss12.schapp;

import android.app.Activity;
import android.os.Bundle;

import tw.com.ischool.ntpc.R;

/**
 * The launcher. It will send a signed-out user to sign-in and a signed-in one to the homepage
 * once those screens are in the build (issues 5 and 6); until then it shows the app's first screen.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
