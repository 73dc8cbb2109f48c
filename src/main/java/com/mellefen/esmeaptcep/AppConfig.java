/*
 * Fixed build constants: the endpoint and site base addresses, the version sent as X-App-Version,
 * and JOB_ID.
 */
package com.mellefen.esmeaptcep;

public final class AppConfig {
    public static final String API = "https://portal.example/mobile_api.php";
    public static final String WEB = "https://portal.example/";
    public static final String VERSION = "1.3.0";
    public static final int JOB_ID = 48101;
    private AppConfig() {}
}
