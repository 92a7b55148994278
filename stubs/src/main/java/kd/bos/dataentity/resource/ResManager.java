// Stand-in for the host platform: localised texts; the given text is returned unchanged.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String module) {
        return text;
    }

    public static String loadKDString(String text, String key, String module, Object... params) {
        return text;
    }
}
