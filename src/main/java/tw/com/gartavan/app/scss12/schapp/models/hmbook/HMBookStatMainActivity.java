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
