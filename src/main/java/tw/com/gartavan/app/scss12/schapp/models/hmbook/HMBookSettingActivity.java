// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

/** The contact book's settings, started for a result by the school-wide class list. */
public class HMBookSettingActivity extends HMBookPlainScreen {

    @Override
    protected String title() {
        return "設定";
    }

    @Override
    protected String lines() {
        return "";
    }
}
