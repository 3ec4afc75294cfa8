/*
 * One log line: an id, a time text and a name, which toString prints as the bracketed time
 * followed by the name.
 */
package common.utils.eventLogger;

public class  Event {

	private String eventID;
	private String time;
	private String eventName;

	public Event(Time firstTime,Time actualTime,String name, int id) {
		eventID = String.valueOf(id);
		// Offset from firstTime, e.g. 5.120 s later gives +05:120.
		time = "+" + Time.subTime(actualTime,firstTime).toShortString();
		eventName = name;
	}
	
	public Event(String name) {
		eventID = "Start";
		time = Time.getFullDate();
		eventName = name;
	}
	
	public String getID() {
		return eventID;
	}
	
	@Override
	public String toString() {
		return "[" + time + "] " + eventName;
	}
}
