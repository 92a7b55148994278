/*
 * Date helpers: a per-thread yyyy-MM-dd formatter, month and day arithmetic through Calendar, a
 * localized text for the duration between two dates, and string parsing with a pattern the caller
 * gives.
 */
package kd.fi.frm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class DateUtil {
	public static final String SHORT = "yyyy-MM-dd";
	public static final String LONG = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Each pattern maps to a ThreadLocal so every thread gets its own SimpleDateFormat, which is
	 * not thread-safe. Only SHORT is registered, so formats.get(LONG) returns null.
	 */
	private static final Map<String, ThreadLocal<SimpleDateFormat>> formats = new HashMap<>();

	static {
		formats.put(SHORT, new ThreadLocal<SimpleDateFormat>() {
			@Override
			public SimpleDateFormat initialValue() {
				return new SimpleDateFormat(SHORT);
			}
		});
	}

	public static SimpleDateFormat getShortFormat() {
		return formats.get(SHORT).get();
	}

	/**
	 * 日期加上指定月份后的日期
	 *
	 * @param imonth 要调整的月份
	 * @return 调整后的日期
	 */
	public static Date addMonth(Date date, int imonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar moves the day back when the target month is shorter, e.g. Jan 31 plus one month
		// gives the last day of February.
		calendar.add(Calendar.MONTH, imonth);
		return calendar.getTime();
	}

	/**
	 * 日期加上指定天数后的日期
	 *
	 * @param iday 要调整的天数
	 * @return 调整后的日期
	 */
	public static Date addDay(Date date, int iday) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, iday);
		return calendar.getTime();
	}

	public static String getPeriodStr(Date startTime,Date endTime){
		StringBuilder result=new StringBuilder();
		// Splits the millisecond difference into days, hours, minutes, seconds and milliseconds,
		// and writes only the parts above zero. For example, 90061001 ms gives 1 day, 1 hour, 1
		// minute, 1 second and 1 millisecond.
		long diff = endTime.getTime() - startTime.getTime();
		long diffMillSeconds = diff % 1000;
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		long diffDays = diff / (24 * 60 * 60 * 1000);
		if (diffDays > 0){
			result.append(diffDays).append(ResManager.loadKDString("天", "DateUtil_0", "fi-frm-common"));
		}
		if (diffHours > 0){
			result.append(diffHours).append(ResManager.loadKDString("小时", "DateUtil_1", "fi-frm-common"));
		}
		if (diffMinutes > 0){
			result.append(diffMinutes).append(ResManager.loadKDString("分钟", "DateUtil_2", "fi-frm-common"));
		}
		if (diffSeconds > 0){
			result.append(diffSeconds).append(ResManager.loadKDString("秒", "DateUtil_3", "fi-frm-common"));
		}
		if (diffMillSeconds > 0){
			result.append(diffMillSeconds).append(ResManager.loadKDString("毫秒", "DateUtil_4", "fi-frm-common"));
		}
		// A zero or negative difference leaves every part at or below zero, so the text falls back
		// to 0 seconds.
		if (result.length()==0){
			result.append(0).append(ResManager.loadKDString("秒", "DateUtil_3", "fi-frm-common"));
		}
		return result.toString();
	}

	/**
	 * Builds a new SimpleDateFormat per call, so any pattern works without sharing state; text
	 * that does not parse throws ParseException.
	 */
	public static Date parseStrToDate(String dateStr, String format) throws ParseException {
		// 创建SimpleDateFormat对象，并指定要解析的日期格式
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		// 将字符串解析为Date对象
		return simpleDateFormat.parse(dateStr);
	}

}
