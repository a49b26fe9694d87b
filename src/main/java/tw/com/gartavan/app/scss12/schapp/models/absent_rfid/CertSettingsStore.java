package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import org.json.JSONObject;

import callback.ApiCallback;
import network.MethodApi;

/**
 * One student's card sign-ins and sign-outs of a month ("month" yyyyMM, "search" the grade, class
 * and seat number); the answer comes back as "rfid_attend_student". (The record screen imports it
 * under this name; the certificate store requests.CertSettingsStore is another class.)
 */
public class CertSettingsStore extends MethodApi {

    public CertSettingsStore(ApiCallback listener) {
        super(listener);
    }

    public void send(String baseUrl, JSONObject params, String token) {
        call("rfid_attend_student", baseUrl, params, token);
    }
}
