/*
 * Holds shared constants: two key strings, an upload endpoint and a request code.
 */
package com.evrevik.sdocksdriver.activity;

public class Utils {
    public static final String image = "image";
    public static final String imageName = "name";
    public static final String urlUpload ="https://app-server.example/android_login_api/subirfirma.php";

    public static final int REQCODE = 100;

}
