package setting;

import tw.com.ischool.ntpc.R;

/**
 * The re-examination clinic service (複檢診所) as the health screens show and reach it: its screens'
 * titles, the clinic list's banner, and the path of its API on the school server (getServerUrl()).
 */
public class NavStyle {

    /** The clinic staff screen's title. */
    public static final String DEFAULT = "診所管理";
    /** The clinic list's title. */
    public static final String title = "複檢通知";
    /** The banner over the clinic list. */
    public static final int adImageRes = R.drawable.img_clinic_ad;

    /** The clinic API's path on the school server, e.g. "web-clinic/list/r/std_clinic_list". */
    public static String getApiUrl() { return "web-clinic"; }
    public static String getApiPrefix() { return getApiUrl(); }
    public static String getApiHost() { return getApiUrl(); }
}
