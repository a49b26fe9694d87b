package vl;

import org.json.JSONObject;

import api.ApiClient2;
import callback.ApiCallback;

/** The registration screen's school list request (city_id, app_type); the answer comes back as "getSchoolList". */
public class SchoolListRequest {

    private final ApiCallback listener;

    public SchoolListRequest(ApiCallback listener) {
        this.listener = listener;
    }

    public void getSchoolList(String baseUrl, JSONObject params) {
        new ApiClient2(listener).getSchoolList(baseUrl, params);
    }
}
