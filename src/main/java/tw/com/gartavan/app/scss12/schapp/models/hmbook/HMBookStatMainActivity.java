// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

/** The contact book's statistics (extras nowDate, type, nowYear). */
public class HMBookStatMainActivity extends HMBookPlainScreen {

    @Override
    protected String title() {
        return "統計";
    }

    @Override
    protected String lines() {
        return extra("nowDate") + " " + extra("nowYear");
    }
}
