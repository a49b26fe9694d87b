package tw.com.gartavan.app.scss12.schapp;

import android.app.Activity;
import android.os.Bundle;

/** The launcher. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
