package config;

/** The contact book's web API on the school server; the screens add e.g. "/afterSchoolAuth/r/getPendingList". */
public final class ApiConfig {

    public static final String BASE_PATH = "web-clm2/service";

    private ApiConfig() {
    }

    public static String getBaseUrl() {
        return BASE_PATH;
    }
}
