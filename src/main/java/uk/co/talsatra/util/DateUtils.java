package uk.co.talsatra.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtils {
	/**
	 * When true, input longer than the pattern is rejected: "2018-09-25 22:10" (16 chars) against
	 * "yyyy-MM-dd" (10 chars) gives null. When false, SimpleDateFormat parses the leading date and
	 * ignores the rest.
	 */
	public static boolean VERIFY_STRING_LENGTH = false;

	public static String FORMAT_TYPE_DATE = "yyyy-MM-dd";
	public static String FORMAT_TYPE_DATETIME = "yyyy-MM-dd HH:mm";
	public static String FORMAT_TYPE_DATETIME_SECOND = "yyyy-MM-dd HH:mm:ss";
	public static String FORMAT_TYPE_TIME = "HH:mm";
	public static String FORMAT_TYPE_TIME_SECOND = "HH:mm:ss";

	/**
	 * Get the Date Object from Format Type provided
	 * 
	 * @param dateStr
	 * @param formatType The format parameter can be used to specify the date and time
	 * pattern (ex: MM-dd-yyyy, HH:mm:ss etc.). <br>
	 * Example:  "yyyy-MM-dd" <br>
	 * Recommend to use DateUtils.FORMAT_* parameters to avoid incorrect format.
	 * 
	 * @return Date Object
	 * @throws NullPointerException if the pattern is null or empty
	 */
	public static Date getDate(String dateStr, String formatType) throws NullPointerException{
		if(StringUtil.isEmpty(formatType)){
			throw new NullPointerException("Null/Empty Format Type");
		}
		return getDateFromString(dateStr, formatType);
	}

	private static Date getDateFromString(String dateStr, String formatType) {
		if(StringUtil.isEmpty(dateStr)){
			return null;
		}
		// trim the string
		dateStr = dateStr.trim();
		try{
			// Length is compared after trimming.
			if(VERIFY_STRING_LENGTH && dateStr.length() > formatType.length()){
				return null;
			}
			// A new SimpleDateFormat is made per call because instances are not thread-safe. It is
			// lenient, so "2018-13-01" rolls over to 2019-01-01 instead of failing.
			DateFormat df = new SimpleDateFormat(formatType);
			return df.parse(dateStr);
		}catch(Exception e){
			// Every parse failure yields null, the same as empty input.
			return null;
		}
	}

	public static Date parseDateFromyyyyMMdd(String dateStr){
		return getDateFromString(dateStr, FORMAT_TYPE_DATE);
	}

	public static Date parseDateFromyyyyMMddHHmm(String dateStr){
		return getDateFromString(dateStr, FORMAT_TYPE_DATETIME);
	}

	public static Date parseDateFromyyyyMMddHHmmss(String dateStr){
		return getDateFromString(dateStr, FORMAT_TYPE_DATETIME_SECOND);
	}

    /**
     * Get Date with today's date and the given time 
     * 
     * @param time e.g. 23:59
     */
    public static Date getFromatNowHHmm(String time) {
        return parseTimeWithCurrentDate(time, "HH:mm");
    }

	/**
	 * Get Date with today's date and the given time 
	 * 
	 * @param time e.g. 23:59:59
	 */
	public static Date getFromatNowHHmmss(String time) {
		return parseTimeWithCurrentDate(time, "HH:mm:ss");
	}
	
	private static Date parseTimeWithCurrentDate(String time, String pattern) {
        if (StringUtil.isEmpty(time)) {
            return null;
        }
        DateTime sampleDate = null;
        try {
            // Joda parsing is strict, so "25:00" fails. The parsed value falls on 1 January 1970
            // in the default time zone.
            sampleDate = DateTime.parse(time.trim(), DateTimeFormat.forPattern(pattern));
        } catch (IllegalArgumentException e) {
            return null;
        }
        DateTime now = DateTime.now();
        // Because the base date is day 1, each step lands on a valid date whatever the length of
        // today's month.
        return sampleDate
                .withYear(now.getYear())
                .withMonthOfYear(now.getMonthOfYear())
                .withDayOfMonth(now.getDayOfMonth())
                .toDate();
	}
	

	public static String toStringDate(Date date){
		return toString(date,FORMAT_TYPE_DATE);
	}

	public static String toStringDateTime(Date date){
		return toString(date,FORMAT_TYPE_DATETIME);
	}	
	public static String toStringDateTimeSecond(Date date){
		return toString(date,FORMAT_TYPE_DATETIME_SECOND);
	}

	public static String toString(Date dateStr, String format){

		if(dateStr==null){
			return null;
		}

		// Formats in the default time zone.
		DateFormat df = new SimpleDateFormat(format);
		return df.format(dateStr);
	}
	
	/**
	 * Demo of the conversions
	 */
	public static void main(String[] args) {

		// Demo Inputs
		Date now = new Date();
		String sampleDate = "2018-09-25";
		String sampleDateTime = "2018-09-25 22:10";
		String sampleDateSeconds = "2018-09-25 22:10:11";

		// [?] Based on Format String - string to date
		try{
			getDate(sampleDate, "");
		}catch(NullPointerException e) {
			System.err.println("getDate() -> Incorrect Date Format\tMessage"+e.getMessage());
		}
		System.out.println("Input:"+sampleDate+" \tReturn:"+getDate(sampleDate, DateUtils.FORMAT_TYPE_DATE)+"\t <- getDate()");

		System.out.println("\n_____________________\n");

		// [?] String to Date, Demo Inputs
		System.out.println("Input:"+sampleDate+" \tReturn:"+parseDateFromyyyyMMdd(sampleDate)+"\t <- parseDateFromyyyyMMdd()");
		System.out.println("Input:"+sampleDateTime+" \tReturn:"+parseDateFromyyyyMMddHHmm(sampleDateTime)+"\t <- parseDateFromyyyyMMddHHmm()");
		System.out.println("Input:"+sampleDateSeconds+" \tReturn:"+parseDateFromyyyyMMddHHmmss(sampleDateSeconds)+"\t <- parseDateFromyyyyMMddHHmmss()");

		System.out.println("\n_____________________\n");

		// [?] Date to String, Demo Inputs
		System.out.println("Input:"+now+" \tReturn:"+DateUtils.toStringDate(now)+"\t <- toStringDate()");
		System.out.println("Input:"+now+" \tReturn:"+DateUtils.toStringDateTime(now)+"\t <- toStringDateTime()");
		System.out.println("Input:"+now+" \tReturn:"+DateUtils.toStringDateTimeSecond(now)+"\t <- toStringDateTimeSecond()");


	}
}
