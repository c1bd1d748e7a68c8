/* Stand-in for the Kingdee Cosmic platform: EncreptSessionUtils (the stand-in's urls need no session
   token: the url is returned as it is). */
package kd.bos.session;

public class EncreptSessionUtils {
    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        return url;
    }
}
