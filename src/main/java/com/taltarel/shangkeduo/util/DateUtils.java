/*
 * Date helper whose getDate returns the current day as yyyy-MM-dd text in the device's default
 * time zone.
 */
package com.taltarel.shangkeduo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期转换工具类
 */
public class DateUtils {
	
	private static String datePattern = "yyyy-MM-dd HH:mm:ss";
	private static String chineseDatePattern = "yyyy年MM月dd日 HH:mm:ss";
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
	private static SimpleDateFormat chineseDateFormat = new SimpleDateFormat(chineseDatePattern);
	
	public static String getDate(){
		// A fresh formatter is made on each call, since SimpleDateFormat instances hold mutable
		// state.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		return format.format(date);
	}

}
