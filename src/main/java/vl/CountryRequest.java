package vl;

import org.json.JSONObject;

import api.CityListApi;
import callback.ApiCallback;

/** The registration screen's city list request; the answer comes back as "getAddrGencity". */
public class CountryRequest {

    private final ApiCallback listener;

    public CountryRequest(ApiCallback listener) {
        this.listener = listener;
    }

    public void getAddrGencity(String baseUrl, JSONObject params) {
        new CityListApi(listener).getCityList(baseUrl, params);
    }
}
