/*
 * Keeps an access token for each role domain so calls to other servers can use it.
 * refreshAccessTokens walks the user's roles. A domain contained in the current target URL gets
 * the session token. Any other domain not yet in the map gets an empty placeholder and an
 * asynchronous token request; the reply replaces the placeholder, and a failure removes it.
 * getToken reads the map for one domain.
 */
package app.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.core.AppLog;
import app.core.GlobalConfig;

import network.ApiRequestBuilder;

import data.RoleRepository;

import model.RoleInfo;

public abstract class RemoteAccessTokenCache {

    /**
     * Static map from domain to token, shared process-wide; it holds the empty placeholder while a
     * request is in flight.
     */
    private static Map tokenCache = new HashMap();

    public static void refreshAccessTokens() {
        List<RoleInfo> roles = RoleRepository.getInstance().getRoles();

        for (RoleInfo roleInfo : roles) {
            // Blank domains and domains already present, the pending placeholder included, are
            // skipped, so each domain is requested at most once until a failure removes it.
            if (!StringUtil.isBlank(roleInfo.getDomain()) && tokenCache.get(roleInfo.getDomain()) == null) {
                if (GlobalConfig.getInstance().getTargetUrlBase().contains(roleInfo.getDomain())) {
                    // same server as the current session: reuse its token.
                    putToken(roleInfo.getDomain(), GlobalConfig.getInstance().getAccessToken());
                    continue;
                }

                // The placeholder is set before the request so a second refresh before the reply
                // skips this domain instead of requesting again.
                tokenCache.put(roleInfo.getDomain(), "");
                try {
                    requestAccessToken(roleInfo);
                } catch (JSONException e) {
                    // Wrapping the exception ends the loop, so roles after this one are not
                    // processed.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static void requestAccessToken(RoleInfo roleInfo) throws JSONException {

        JSONObject params = new JSONObject();
        params.put("domain", roleInfo.getDomain());
        params.put("schno", roleInfo.getSchoolNo());
        params.put("posid", roleInfo.getPosId());
        // stdid is sent only for this posid value, and pro_classid only when it is not blank.
        if ("-666".equals(roleInfo.getPosId()))
            params.put("stdid", roleInfo.getStdId());
        if (!StringUtil.isBlank(roleInfo.getProClassId()))
            params.put("pro_classid", roleInfo.getProClassId());

        new ApiRequestBuilder()
                .setMethod(0)
                .setVersion(1)
                .setPath("oauth_data/service/auth/remote_access_token/select")
                .setTag("getRemoteAccessToken")
                .setParams(params)
                .setToken(GlobalConfig.getInstance().getAccessToken())
                .onSuccess((JSONArray rows, JSONObject ext) -> {
                    handleTokenResponse(roleInfo, rows, ext);
                })
                .onFailure((JSONObject error) -> {
                    // Dropping the entry lets the next refresh request this domain again.
                    tokenCache.remove(roleInfo.getDomain());
                    handleTokenError(error);
                })
                .execute();
    }

    /**
     * Returns null for a domain never requested or whose request failed, and the empty placeholder
     * while a request is pending.
     */
    public static String getToken(String domain) {
        return (String) tokenCache.get(domain);
    }

    private static void handleTokenResponse(RoleInfo roleInfo, JSONArray rows, JSONObject ext) throws JSONException {
        // Only the first returned row is read for the token.
        final JSONObject row = rows.getJSONObject(0);
        String remoteToken = row.getString("access_token");
        putToken(roleInfo.getDomain(), remoteToken);
    }

    private static void handleTokenError(JSONObject err) {
        // no recovery procedures.
    }

    private static void putToken(String domain, String tk) {
        AppLog.log("RemoteAccessTokenCache", String.format("setToken, %s", domain));
        tokenCache.put(domain, tk);
    }
} // end class
