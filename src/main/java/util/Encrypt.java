package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Encrypt {

    /**
     * The value of the q parameter: the UTF-8 params in URL-safe Base64, on one line.
     */
    public static String encode_query(String params) {
        return Base64.encodeToString(params.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
