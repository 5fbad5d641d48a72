package app.telvilio.android;

/** Costanti di build dell'app. */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.telvilio";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.140";
    public static final int VERSION_CODE = 140;

    /** Client ID OAuth2 web usato per l'accesso con Google. */
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";

    /** Configurazione Firebase (FCM push); vuota in questa build. */
    public static final String FCM_PROJECT_ID = "";
    public static final String FCM_API_KEY = "";
    public static final String FCM_APPLICATION_ID = "";
    public static final String FCM_SENDER_ID = "";

    /** Istanza di synchronizer di default. */
    public static final String SYNC_BASE_URL = "https://sync.example";
}
