// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

/** The temperature report of the day the school-wide class list shows (extra nowDate). */
public class TempGroupListActivity extends HMBookPlainScreen {

    @Override
    protected String title() {
        return "體溫報表";
    }

    @Override
    protected String lines() {
        return extra("nowDate");
    }
}
