/* Stand-in for the kd.bos host platform: text checks. */
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
