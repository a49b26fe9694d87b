package xj;

/** One certificate of a school's certificate list: where it is downloaded from and its MD5. */
public class CertInfo {

    private final String urlPath;
    private final String md5;

    public CertInfo(String urlPath, String md5) {
        this.urlPath = urlPath;
        this.md5 = md5;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getMd5() {
        return md5;
    }
}
