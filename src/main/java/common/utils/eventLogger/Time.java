/*
 * Reads the local time of day to the millisecond and formats it: subTime gives the gap between two
 * readings wrapped into one day, toShortString prints that gap without leading zero fields, and
 * getFullDate prints the current date, time and whole-hour zone offset.
 */
package common.utils.eventLogger;

import java.util.Calendar;

public class Time {
	private int hour;
	private int minute;
	private int second;
	private int millisec;
	
	public Time() {
		Calendar cal = Calendar.getInstance();
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		millisec = cal.get(Calendar.MILLISECOND);
	}
	
	private Time(int h,int m,int s,int ms) {
		hour = h;
		minute = m;
		second = s;
		millisec = ms;
	}
	
	public int getHour() {
		return hour;
	}
	
	public int getMinute() {
		return minute;
	}
	
	public int getSecond() {
		return second;
	}
	
	public int getMilliSecond() {
		return millisec;
	}

	/**
	 * Subtracts field by field, borrowing from the next larger field when one goes negative; the
	 * minute check repeats after each borrow because a borrow can push it below zero again.
	 * Example: 10:00:00.100 minus 09:59:59.900 gives minute 1 and hour 0, then second 1 and minute
	 * 0, then ms 200 and second 0, so 00:00:00.200.
	 */
	public static Time subTime(Time time1,Time time2) {
		int subHour = time1.getHour() - time2.getHour();
		int subMinute = time1.getMinute() - time2.getMinute();
		if (subMinute < 0) {
			subMinute += 60;
			subHour--;
		}
		int subSecond = time1.getSecond() - time2.getSecond();
		if (subSecond < 0) {
			subSecond += 60;
			subMinute--;
		}
		if (subMinute < 0) {
			subMinute += 60;
			subHour--;
		}
		int subMilliSecond = time1.getMilliSecond() - time2.getMilliSecond();
		if (subMilliSecond < 0) {
			subMilliSecond += 1000;
			subSecond--;
		}
		if (subSecond < 0) {
			subSecond += 60;
			subMinute--;
		}
		if (subMinute < 0) {
			subMinute += 60;
			subHour--;
		}
		
		// time1 is taken as falling after midnight; gaps of 24 hours or more wrap around.
		if (subHour < 0) {
			subHour += 24;
		}
		return new Time(subHour,subMinute,subSecond,subMilliSecond);
	}
	
	public static String getFullDate() {
		Calendar cal = Calendar.getInstance();
		String time = "";
		time += cal.get(Calendar.YEAR) + "-";
		// Calendar.MONTH is zero-based
		time += cal.get(Calendar.MONTH) + 1 >= 10 ? cal.get(Calendar.MONTH) + 1 : "0" + (cal.get(Calendar.MONTH) + 1);
		time += "-";
		time += cal.get(Calendar.DATE) >= 10 ? cal.get(Calendar.DATE) : "0" + cal.get(Calendar.DATE);
		time += " ";
		time += cal.get(Calendar.HOUR_OF_DAY) >= 10 ? cal.get(Calendar.HOUR_OF_DAY) : "0" + cal.get(Calendar.HOUR_OF_DAY);
		time += ":";
		time += cal.get(Calendar.MINUTE) >= 10 ? cal.get(Calendar.MINUTE) : "0" + cal.get(Calendar.MINUTE);
		time += ":";
		time += cal.get(Calendar.SECOND) >= 10 ? cal.get(Calendar.SECOND) : "0" + cal.get(Calendar.SECOND);
		time += ":";
		time += cal.get(Calendar.MILLISECOND) >= 10 ? cal.get(Calendar.MILLISECOND) : "0" + cal.get(Calendar.MILLISECOND);
		// Zone plus daylight offset in ms, truncated to whole hours, e.g. 5400000 gives gmt+1.
		int gmt = ((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 3600000) % 24;
		time += gmt >= 0 ? " gmt+" : " gmt-";
		time += String.valueOf(Math.abs(gmt));
		return time;
	}
	
	@Override
	public String toString() {
		String stringTime = "";
		if (hour < 10) {
			stringTime += "0";
		}
		stringTime += String.valueOf(hour) + ":";
		if (minute < 10) {
			stringTime += "0";
		}
		stringTime += String.valueOf(minute) + ":";
		if (second < 10) {
			stringTime += "0";
		}
		stringTime += String.valueOf(second) + ":";
		// Only a single-digit millisecond is padded, so 5 prints as 05 and 50 as 50.
		if (millisec < 10) {
			stringTime += "0";
		}
		stringTime += String.valueOf(millisec);
		return stringTime;
	}
	
	/**
	 * Leading fields are left out while they and every larger field are zero, e.g. 0 h 0 m 3 s 40
	 * ms gives 03:40.
	 */
	public String toShortString() {
		String shortString = "";
		if (hour != 0) {
			shortString = toString();
		} else {
			if (minute != 0) {
				if (minute < 10) {
					shortString += "0";
				}
				shortString += String.valueOf(minute) + ":";
				if (second < 10) {
					shortString += "0";
				}
				shortString += String.valueOf(second) + ":";
			} else if (second != 0){
				if (second < 10) {
					shortString += "0";
				}
				shortString += String.valueOf(second) + ":";
			}
			if (millisec < 10) {
				shortString += "0";
			}
			shortString += String.valueOf(millisec);
		}

		return shortString;
	}
}
