package requests;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import xj.CertInfo;

/**
 * Each school's certificate list, one line per certificate as the list file gives it
 * ("url path,md5"), kept in SharedPreferences under the school's key.
 */
public class CertSettingsStore {

    private static CertSettingsStore instance;

    /** Set by the SOS widget's tap right before it opens the launcher. */
    private static boolean launchedFromWidget;

    public static void setLaunchedFromWidget(boolean value) {
        launchedFromWidget = value;
    }

    public static synchronized CertSettingsStore getInstance() {
        if (instance == null) {
            instance = new CertSettingsStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("cert_settings", Context.MODE_PRIVATE);
    }

    private JSONArray lines(String schoolKey) {
        try {
            return new JSONArray(prefs().getString(schoolKey, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public synchronized void saveCertLine(String line, String schoolKey) {
        if (line.trim().isEmpty()) {
            return;
        }
        JSONArray lines = lines(schoolKey);
        lines.put(line.trim());
        prefs().edit().putString(schoolKey, lines.toString()).apply();
    }

    public synchronized List<CertInfo> loadCertInfos(String schoolKey) {
        List<CertInfo> infos = new ArrayList<>();
        JSONArray lines = lines(schoolKey);
        for (int i = 0; i < lines.length(); i++) {
            String[] parts = lines.optString(i).split(",");
            infos.add(new CertInfo(parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""));
        }
        return infos;
    }

    /** Drops the certificate's line from every school's list. */
    public synchronized void removeCert(CertInfo certInfo) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String schoolKey : prefs().getAll().keySet()) {
            JSONArray lines = lines(schoolKey);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                if (!lines.optString(i).split(",")[0].trim().equals(certInfo.getUrlPath())) {
                    kept.put(lines.optString(i));
                }
            }
            editor.putString(schoolKey, kept.toString());
        }
        editor.apply();
    }

    public synchronized void clearAll() {
        prefs().edit().clear().apply();
    }
}
