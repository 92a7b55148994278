// Stand-in for the host platform: string tests, the same as kd.bos.dataentity.utils.StringUtils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
