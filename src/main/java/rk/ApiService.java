package rk;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/** The citizen card payment requests, each answered under its own name. */
public class ApiService extends MethodApi {

    public ApiService(ApiCallback listener) {
        super(listener);
    }

    public void getPayment(String baseUrl, JSONObject params, String token) {
        call("getPayment", baseUrl, params, token);
    }

    public void insertOnlinePay(String baseUrl, JSONObject params, String token) {
        call("insertOnlinePay", baseUrl, params, token);
    }

    public void updatePayConfirm(String baseUrl, JSONObject params, String token) {
        call("updatePayConfirm", baseUrl, params, token);
    }
}
