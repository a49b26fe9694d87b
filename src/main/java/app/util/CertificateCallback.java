package app.util;

import javax.net.ssl.TrustManagerFactory;

/** Hears how CertificateManager's preparation of a school's certificates ends. */
public interface CertificateCallback {

    void onReady(String schoolKey, TrustManagerFactory trustManagerFactory);

    void onBusy(String schoolKey);

    void onError(String schoolKey, String message);
}
