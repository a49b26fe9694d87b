package global;

import android.app.Activity;

import java.util.List;

import app.core.GlobalConfig;

/** The app's open screens (those added with GlobalConfig.addActivity), for screens that close others. */
public class AppState {

    public static final List<Activity> activityList = GlobalConfig.getOpenActivities();
}
