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
