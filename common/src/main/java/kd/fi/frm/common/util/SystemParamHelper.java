/*
 * Reads this application's parameters for an organization from the parameter cache. Each getter
 * builds the same parameter key and returns a default when the cached value is null. The boolean
 * getter returns its given default, the string getter its given default, and the multi-value
 * getter an empty set.
 */
package kd.fi.frm.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {
	public static final String FRM_APP_ID = "1VUEMJU4W57X";

	public static boolean getBooleanParam(String paramKey, long orgId,
			boolean defValue) {
		AppParam appParam = new AppParam(FRM_APP_ID, "10", orgId, 0L);
		Object param = SystemParamServiceHelper.loadAppParameterFromCache(
				appParam, paramKey);
		if (param != null) {
			// The stored value is cast directly, so a value of another type throws
			// ClassCastException instead of falling back to the default.
			return ((Boolean) param).booleanValue();
		}
		return defValue;
	}

	public static Set<String> getMultiParam(String paramKey, long orgId) {
		AppParam appParam = new AppParam(FRM_APP_ID, "10", orgId, 0L);
		Object param = SystemParamServiceHelper.loadAppParameterFromCache(
				appParam, paramKey);
		if (param != null) {
			String itemstr = (String) param;
			// Splitting "a,b,a" gives {a, b}; items are not trimmed, so "a, b" keeps " b" with its
			// space.
			String[] items = itemstr.split(",");
			return new HashSet<>(Arrays.asList(items));
		}
		// The returned empty set is immutable, unlike the HashSet returned when the parameter
		// exists.
		return Collections.emptySet();
	}

	public static String getStringParam(String paramKey, long orgId,
			String defValue) {
		AppParam appParam = new AppParam(FRM_APP_ID, "10", orgId, 0L);
		Object param = SystemParamServiceHelper.loadAppParameterFromCache(
				appParam, paramKey);
		if (param != null) {
			return (String) param;
		}
		return defValue;
	}
}
