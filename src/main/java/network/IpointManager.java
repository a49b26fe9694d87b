package network;

import org.json.JSONObject;

import callback.ApiCallback;

/**
 * The parent QR code sign-up on the signed-in school's server: asks for a code for a phone
 * ("insertQrcode") and polls whether a teacher has scanned it ("getQrcode"), each answered under
 * that name.
 */
public class IpointManager extends MethodApi {

    public IpointManager(ApiCallback listener) {
        super(listener);
    }

    public void insertQrcode(String token, JSONObject params) {
        call("insertQrcode", null, params, token);
    }

    public void getQrcode(String token, JSONObject params) {
        call("getQrcode", null, params, token);
    }
}
