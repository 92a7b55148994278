// Stand-in for the host platform: configuration values, read from system properties.
package kd.bos.util;

public class ConfigurationUtil {

    public static int getInteger(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
