/*
 * Downloads a school's CA certificate files and their settings list, checks each file against an
 * MD5 value from the settings, and hands a TrustManagerFactory built from them to the callback.
 * prepareCertificates is the entry point. It loads the stored entries for the school key; if there
 * are none it fetches the settings list on a background thread, which calls back at level 2. If
 * files are missing it starts one download thread per file, and whichever pass sees every file
 * present builds the factory. Failures clear files and settings and restart at level 2, with
 * attempt counters bounding the retries. A static busy flag, shared by every instance, holds off a
 * second level-1 preparation and any clearing while a pass runs.
 */
package app.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;

import app.core.AppLog;

import files.FileUtils;

import network.ServerAddress;

import requests.CertSettingsStore;

import xj.CertInfo;

public class CertificateManager {

    /**
     * Static, so it is shared across instances: while true it turns away level-1
     * prepareCertificates calls and clearCertificates; the success and exception paths reset it
     * before building or clearing, since clearing is refused while it is true.
     */
    private static boolean busy = false;
    private String schoolCode;
    private String schoolKey;
    private CertificateCallback callback;
    /**
     * One attempt counter per stored entry, indexed like the certificate list; kept across level-2
     * retries and rebuilt only for a level-1 call or when the list size changes.
     */
    int[] retryCounts;
    /**
     * Attempts at fetching the settings list in the current preparation; only a level-1 call
     * resets it.
     */
    int downloadRetryCount;
    /**
     * Files found on disk or finished downloading in the current pass, updated under this
     * instance's monitor and compared with downloadMultiCaCount to decide who builds the factory.
     */
    int downloadedCount;
    int downloadMultiCaCount;

    /**
     * MD5 mismatches already tolerated: the first one only makes buildTrustManagerFactory return
     * null so everything is fetched again, and a later one in the same preparation reaches
     * onError.
     */
    int md5RetryCount = 0;

    private String logTag = "CertificateUtils";

    private final Context context;

    private final String baseUrl = "https://cert.campus.example/";

    public CertificateManager(CertificateCallback callback, String schoolCode, String schooKey) {
        this.schoolCode = schoolCode;
        this.schoolKey = schooKey;
        this.callback = callback;
        this.downloadRetryCount = 0;
        this.downloadedCount = 0;
        this.downloadMultiCaCount = 0;
        this.context = App.getAppContext();
    }

    /**
     * Lowercase hex with two characters per byte and a leading zero where needed, e.g. byte 0x0a
     * gives "0a" and a full digest 32 characters; this is the form compared with the stored MD5
     * string.
     */
    private String md5Hex(byte[] content) {
        StringBuilder m = new StringBuilder();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(content);
            byte[] bs = md.digest();
            for (int i = 0; i < bs.length; i++) {
                int temp = bs[i] & 0xff;
                String tempStr = Integer.toHexString(temp);
                if (tempStr.length() == 1) {
                    m.append("0");
                }
                m.append(tempStr);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return m.toString();
    }

    /**
     * Runs on the caller's thread up to the limit check, then fetches one certificate on a new
     * thread. index picks its counter in retryCounts, so each entry gets three tries: the first
     * call goes from 0 to 1 with no delay, the second and third pause first, and a fourth call
     * sees 4 and reports onError instead of downloading.
     */
    private void downloadCertificate(final CertInfo certInfo, final int index) {
        if (retryCounts[index] > 0) {
            AppLog.log(logTag, String.format("憑證綁定>>[%s]下載憑證睡三秒[%s]", schoolCode, certInfo.getUrlPath()));
            try {
                // The pause happens on the calling thread, which inside prepareCertificates still
                // holds this instance's monitor.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        retryCounts[index] += 1;
        if (retryCounts[index] > 3) {
            JSONObject errData = new JSONObject();
            try {
                AppLog.log(logTag, String.format("憑證綁定>>[%s]憑證下載失敗[%s]", schoolCode, certInfo.getUrlPath()));
                errData.put("message", "憑證異常2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onError(schoolKey, "憑證異常(2)");
            return;
        }
        AppLog.log(logTag, String.format("憑證綁定>>[%s]開始下載憑證[%s]", schoolCode, certInfo.getUrlPath()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The stored path is appended to the fixed base and passed through
                    // ServerAddress.resolve before connecting.
                    String certstr = baseUrl.concat(certInfo.getUrlPath());
                    AppLog.log(logTag, "憑證綁定>> certstr = " + certstr);
                    URL url = new URL(ServerAddress.resolve(certstr));
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();

                    // Same directory choice as every other method here: the external "cert/" files
                    // directory when it exists, otherwise internal storage; all methods must agree
                    // or files saved here would not be found when building or deleting.
                    File path = context.getExternalFilesDir("cert/");

                    if (path == null || !path.exists())
                        path = context.getFilesDir();

                    // The saved name is the path from its last slash on, slash included, e.g.
                    // "ca/root.crt" gives "/root.crt"; a path with no slash makes substring(-1)
                    // throw, which lands in the catch below.
                    FileUtils.saveFile(path.getPath(), certInfo.getUrlPath().substring(certInfo.getUrlPath().lastIndexOf("/")), is);
                    boolean allDownloaded;
                    // Counting shares the monitor of prepareCertificates, so no thread can count
                    // until that method has finished tallying files already on disk; e.g. three
                    // entries with one on disk start at 1, two threads add one each, and only the
                    // thread reaching 3 builds the factory.
                    synchronized (CertificateManager.this) {
                        downloadedCount += 1;
                        allDownloaded = downloadedCount == downloadMultiCaCount;
                    }
                    AppLog.log(logTag, String.format("憑證綁定>>[%s]完成下載憑證[%s]", schoolCode, certInfo.getUrlPath()));
                    AppLog.log(logTag, String.format("憑證綁定>>[%s]downlaodedCount=%d, downloadMultiCaCount=%d", schoolCode, downloadedCount, downloadMultiCaCount));
                    if (allDownloaded) {
                        List<CertInfo> certInfos = CertSettingsStore.getInstance().loadCertInfos(schoolKey);
                        // Cleared before building, because a null result leads to
                        // clearCertificates, which does nothing while busy is set.
                        CertificateManager.busy = false;
                        TrustManagerFactory tmf = buildTrustManagerFactory(certInfos);
                        if (tmf == null) {
                            // clear and reprepare cert files.
                            clearCertificates();
                            prepareCertificates(2);
                        } else {
                            callback.onReady(schoolKey, tmf);
                        }
                    }
                } catch (Exception e) {
                    // Any network, file or build error drops files and settings and restarts at
                    // level 2, which keeps the attempt counters instead of resetting them.
                    e.printStackTrace();
                    CertificateManager.busy = false;
                    // clear and reprepare cert files.
                    clearCertificates();
                    prepareCertificates(2);
                }
            }
        }).start();
    }

    /**
     * Fetches the shared "allcerts.txt" list on a new thread and stores each line under fileName,
     * which prepareCertificates passes as the school key; the URL does not depend on fileName. The
     * limit matches certificates: three attempts, a three-second pause before the second and
     * third, then onError.
     */
    private void downloadSettingsFile(String fileName) {
        if (downloadRetryCount > 0) {
            AppLog.log(logTag, String.format("憑證綁定>>[%s]下載設定檔[%s]", schoolCode, fileName));
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        downloadRetryCount += 1;
        if (downloadRetryCount > 3) {
            JSONObject errData = new JSONObject();
            try {
                AppLog.log(logTag, String.format("憑證綁定>>[%s]憑證設定檔下載失敗[%s]", schoolCode, fileName));
                errData.put("message", "憑證異常1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onError(fileName, "憑證異常(1)");
            return;
        }
        AppLog.log(logTag, String.format("憑證綁定>>[%s]開始下載憑證設定檔[%s]", schoolCode, fileName));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(ServerAddress.resolve(baseUrl + "allcerts.txt"));
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines go to the store as read; afterwards prepareCertificates(2)
                            // loads the entries again, and if the list gave none for this key that
                            // pass calls here again and uses up another attempt.
                            CertSettingsStore.getInstance().saveCertLine(line, fileName);
                        }
                    }
                    AppLog.log(logTag, String.format("憑證綁定>>[%s]完成下載憑證設定檔[%s]", schoolCode, fileName));
                    prepareCertificates(2);
                } catch (Exception e) {
                    e.printStackTrace();
                    CertificateManager.busy = false;
                    // clear and reprepare cert files.
                    clearCertificates();
                    prepareCertificates(2);
                }
            }
        }).start();
    }

    /**
     * Reads each stored file as X.509, compares the MD5 of its encoded form with the entry's
     * value, and adds it to an empty BKS keystore that then initialises a default-algorithm
     * TrustManagerFactory. Returns null on failure, and both callers answer null by clearing files
     * and settings and preparing again at level 2.
     */
    private TrustManagerFactory buildTrustManagerFactory(List<CertInfo> certInfos) {
        try {
            // if we get here, all cert files are available.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore ks = KeyStore.getInstance("BKS");
            // load(null, null) creates an empty keystore; entries cannot be set before it is
            // loaded.
            ks.load(null, null);
            for (int i = 0; i < certInfos.size(); i++) {
                CertInfo certInfo = certInfos.get(i);

                File path = context.getExternalFilesDir("cert/");
                if (path == null || !path.exists())
                    path = context.getFilesDir();

                String certPath = path.getPath();
                File certFile = new File(certPath, certInfo.getUrlPath().substring(certInfo.getUrlPath().lastIndexOf("/")));
                InputStream caInput = new FileInputStream(certFile.getAbsolutePath());
                try {
                    Certificate crt = cf.generateCertificate(caInput);
                    String md5 = md5Hex(crt.getEncoded());
                    if (md5.equals(certInfo.getMd5()) == false) {
                        JSONObject errData = new JSONObject();
                        try {
                            AppLog.log(logTag, String.format("憑證綁定>>[%s]憑證MD5認證失敗[%s]", schoolCode, certInfo.getUrlPath()));
                            AppLog.log(logTag, String.format("憑證綁定>>[%s]file md5=[%s]", schoolCode, md5));
                            AppLog.log(logTag, String.format("憑證綁定>>[%s]setting md5=[%s]", schoolCode, certInfo.getMd5()));
                            // First mismatch: return null without an error so the caller fetches
                            // everything again; md5RetryCount goes from 0 to 1 here, and a second
                            // mismatch in the same preparation falls through to onError.
                            if (md5RetryCount == 0) {
                                md5RetryCount += 1;
                                return null;
                            }
                            errData.put("message", "憑證異常3");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onError(schoolKey, "憑證異常(3)");
                        return null;
                    }
                    // The alias carries the list index so every entry gets its own slot; a
                    // repeated alias would replace the earlier certificate.
                    ks.setCertificateEntry("av-ca" + i, crt);
                } catch (Exception e) {
                    e.printStackTrace();
                    CertificateManager.busy = false;
                    // the caller clears and reprepares the cert files.
                    return null;
                } finally {
                    // Closes the file on the success path and on both early returns above.
                    caInput.close();
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            return tmf;
        } catch (Exception e) {
            e.printStackTrace();
            CertificateManager.busy = false;
            // the caller clears and reprepares the cert files.
        }
        return null;
    }

    /**
     * Deletes the cached certificate files and then every stored settings entry, so the next
     * prepareCertificates fetches the list again; refused while busy. In the external directory
     * every file goes, while in the internal fallback only the names listed for this school key
     * are deleted, so other files there stay.
     */
    public void clearCertificates() {
        if (busy) {
            AppLog.log(logTag, String.format("憑證綁定>>[%s]憑證處理中，阻擋刪除。[]", schoolCode));
            return;
        }
        File path = context.getExternalFilesDir("cert/");
        boolean isCertDir = path != null && path.exists();
        if (!isCertDir)
            path = context.getFilesDir();
        AppLog.log(logTag, String.format("憑證綁定>>[%s]全部砍掉重來。", schoolCode));
        if (isCertDir) {
            File[] files = path.listFiles();
            for (File f : files) {
                f.delete();
            }
        } else {
            // Read before clearAll below, which would leave no entries to name the files.
            List<CertInfo> certInfos = CertSettingsStore.getInstance().loadCertInfos(schoolKey);
            for (CertInfo certInfo : certInfos) {
                new File(path, certInfo.getUrlPath().substring(certInfo.getUrlPath().lastIndexOf("/"))).delete();
            }
        }
        CertSettingsStore.getInstance().clearAll();
    }

    /**
     * Deletes the files named by the given key's entries and, when isRemove is true, drops those
     * entries from the store. If no file was deleted it falls back to clearCertificates, which
     * uses this instance's school key rather than the parameter and is skipped while busy.
     */
    public void deleteCertificates(String schoolKey, boolean isRemove) {
        File path = context.getExternalFilesDir("cert/");
        if (path == null || !path.exists())
            path = context.getFilesDir();
        String certPath = path.getPath();
        AppLog.log(logTag, String.format("憑證綁定>>[%s]憑證路徑 = " + certPath, schoolCode));
        List<CertInfo> certInfos = CertSettingsStore.getInstance().loadCertInfos(schoolKey);
        int deleteCount = 0;
        for (int i = 0; i < certInfos.size(); i++) {
            CertInfo certInfo = certInfos.get(i);
            File certFile = new File(certPath, certInfo.getUrlPath().substring(certInfo.getUrlPath().lastIndexOf("/")));
            boolean isDeleted = certFile.delete();
            if (isDeleted) deleteCount += 1;
            AppLog.log(logTag, String.format("憑證綁定>>[%s]刪除憑證%s。[%s]", schoolCode, isDeleted, certInfo.getUrlPath()));
            if (isRemove) CertSettingsStore.getInstance().removeCert(certInfo);
        }
        if (deleteCount == 0) {
            clearCertificates();
        }
    }

    /**
     * Level 1 is a new request: it is refused with onBusy while another preparation runs, and it
     * resets the attempt counters. Higher levels are internal retries that skip the busy check and
     * keep their counters. Being synchronized also holds off the download threads' counting until
     * this returns.
     */
    public synchronized void prepareCertificates(int prepareLevel) {
        if (prepareLevel == 1 && CertificateManager.busy) {
            AppLog.log(logTag, String.format("憑證綁定>>[%s]憑證處理中，阻擋二次處理。[%s]", schoolCode, schoolKey));
            callback.onBusy(schoolKey);
            return;
        }
        CertificateManager.busy = true;
        // Recounted from zero each pass: files found on disk below plus downloads that finish
        // later.
        downloadedCount = 0;
        // A new preparation gets its own tries; levels 2 and up are retries within this one.
        if (prepareLevel == 1) {
            downloadRetryCount = 0;
            md5RetryCount = 0;
        }

        List<CertInfo> certInfos = CertSettingsStore.getInstance().loadCertInfos(schoolKey);
        // No entries for this key: fetch the settings list first; that download calls back here at
        // level 2.
        if (certInfos.size() < 1) {
            AppLog.log(logTag, String.format("憑證綁定>>[%s]開始準備憑證，本地沒有設定檔[%s]", schoolCode, schoolKey));
            // not exist.
            downloadSettingsFile(schoolKey);
        } else {
            AppLog.log(logTag, String.format("憑證綁定>>[%s]開始準備憑證，本地有設定檔[%s]", schoolCode, schoolKey));
            if (prepareLevel == 1 || retryCounts == null || retryCounts.length != certInfos.size())
                retryCounts = new int[certInfos.size()];
            downloadMultiCaCount = certInfos.size();

            for (int i = 0; i < certInfos.size(); i++) {
                CertInfo certInfo = certInfos.get(i);

                File path = context.getExternalFilesDir("cert/");
                if (path == null || !path.exists())
                    path = context.getFilesDir();
                String certPath = path.getPath();
                File certFile = new File(certPath, certInfo.getUrlPath().substring(certInfo.getUrlPath().lastIndexOf("/")));
                if (certFile.exists()) {
                    downloadedCount += 1;
                    AppLog.log(logTag, String.format("憑證綁定>>[%s]憑證存在[%s]", schoolCode, certInfo.getUrlPath()));
                } else {
                    AppLog.log(logTag, String.format("憑證綁定>>[%s]憑證不存在[%s]", schoolCode, certInfo.getUrlPath()));
                    downloadCertificate(certInfo, i);
                }
            }
            // The count can reach the total here only when every file was already on disk, since
            // download threads cannot count until this method returns; otherwise the last download
            // thread builds the factory.
            if (downloadedCount >= downloadMultiCaCount) {
                CertificateManager.busy = false;
                TrustManagerFactory tmf = buildTrustManagerFactory(certInfos);
                if (tmf == null) {
                    // clear and reprepare cert files.
                    clearCertificates();
                    prepareCertificates(2);
                    return;
                } else {
                    callback.onReady(schoolKey, tmf);
                }
            }
        }
    }
}
