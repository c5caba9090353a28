/*
 * Derives a 9-digit numeric device ID: callers hash the device signature from getPhoneSign with
 * md5, then reduce the hash into the nine-digit range with calcUniqueID.
 */
package aldaza.com.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 由设备信息计算9位设备ID
 */
public class GET9ID {

    //设备特征串：ANDROID_ID和设备型号信息
    public static String getPhoneSign(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.SERIAL;
    }

    //md5的16进制串
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            // %032x left-pads with zeros because BigInteger drops leading zero digits, so the
            // result is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    //9位数字，首位不为0
    public static String calcUniqueID(String md5hex) {
        BigInteger value = new BigInteger(md5hex.isEmpty() ? "0" : md5hex, 16);
        // The mod leaves 0..899999999, and adding 100000000 gives 100000000..999999999. For
        // example, a hash value of 900000005 gives 5 + 100000000 = 100000005.
        long id = value.mod(BigInteger.valueOf(900000000L)).longValue() + 100000000L;
        return Long.toString(id);
    }
}
