package bl;

import base.BaseActivity;

/** The base of the simple (registration) screens: a BaseActivity with nothing added. */
public class SimpleBaseActivity extends BaseActivity {
}
