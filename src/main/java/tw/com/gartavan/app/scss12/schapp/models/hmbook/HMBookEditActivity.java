// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

/** The reply editor (extras nowDate, method, subno, subname); the replied group is in GlobalConfig. */
public class HMBookEditActivity extends HMBookPlainScreen {

    @Override
    protected String title() {
        return "回覆老師";
    }

    @Override
    protected String lines() {
        return extra("subname") + " " + extra("nowDate");
    }
}
