/*
 * Keeps the server endpoints for driver login, registration and password change as public static
 * strings, next to a REBU value.
 */
package com.evrevik.sdocksdriver.activity;

public class AppConfig {
    // Server user login url
    public static String REBU = "epp";
    public static String URL_LOGIN = "https://api.example/android_login_api/login_driver.php";

    // Server user register url
    public static String URL_REGISTER = "https://api.example/android_login_api/register_driver.php";
    public static String URL_PASSWORD = "https://api.example/android_login_api/nueva_password.php";
}
