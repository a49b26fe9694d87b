package base;

/** The base of the registration screens: a BaseActivity with nothing added. */
public class BaseActivity2 extends BaseActivity {
}
