package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import xj.ClassInfo;

/** The class list narrowed to the one class of the "classid" argument (a homeroom teacher's). */
public class IpointClassSearchFragment extends IpointClassListFragment {

    public static IpointClassSearchFragment newInstance() {
        return new IpointClassSearchFragment();
    }

    @Override
    protected boolean listed(ClassInfo classInfo) {
        return classInfo.getClassId().equals(args().getString("classid"));
    }
}
