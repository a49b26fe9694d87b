package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import account.AccountManager;
import app.core.TabSelectListener;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.ischool.ntpc.R;

/**
 * The scholarship module's screen (homepage module list): the scholarship list, and for teachers
 * a second tab with their class's applications.
 */
public class AwardmgtMainActivity extends BaseActivity implements TabSelectListener {

    private Fragment[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awardmgt_main);
        if (AccountManager.getInstance().isTeacher()) {
            pages = new Fragment[]{ScholarshipListFragment.newInstance(), ApplicationSituationFragment.newInstance()};
            String[] names = {getString(R.string.awardmgt_tab_list), getString(R.string.awardmgt_tab_situation)};
            getSupportFragmentManager().beginTransaction().add(R.id.tabLayout, TabFragment.newInstance(names, 0, names.length)).commit();
        } else {
            pages = new Fragment[]{ScholarshipListFragment.newInstance()};
        }
        onTabSelected(0);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(getString(R.string.awardmgt_title));
    }

    @Override
    public void onTabSelected(int position) {
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, pages[position]).commit();
    }
}
