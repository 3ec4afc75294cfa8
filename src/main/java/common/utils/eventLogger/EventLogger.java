/*
 * Keeps one lazily created log: the first addEvent call records a dated start event and the start
 * time, and each later call appends a numbered event stamped with its offset from that start,
 * keeps at most 100 entries and republishes the whole log, joined by <br>, as the crash reporter's
 * custom data.
 */
package common.utils.eventLogger;

import java.util.LinkedList;

import org.acra.ErrorReporter;
import org.openudid.OpenUDID_manager;

public class EventLogger  {
	
	public static EventLogger instance = null;
	
	private Event firstEvent;
	
	public Time initialTime;
	
	private final int maxEventLog = 100;
	
	
	public LinkedList<Event> eventList = new LinkedList<Event>();
	
	private int id = 1;
	
	private EventLogger() {
		
	}
	
	public Event getFirstEvent() {
		return firstEvent;
	}
	
	public static EventLogger getInstance() {
		if (instance == null) {
			instance = new EventLogger();
		}
		return instance;
	}
	
	public void addEvent(String name) {
		if (firstEvent == null) {
			initialTime = new Time();
			firstEvent = new Event(name);
		} else {
			// Dropping the oldest entry before adding keeps the list at no more than maxEventLog
			// entries.
			if (eventList.size() == maxEventLog) {
				eventList.removeFirst();
			}
			ErrorReporter.getInstance().removeCustomData("Lasts events");
			eventList.add(new Event(initialTime,new Time(),name, id));
			ErrorReporter.getInstance().putCustomData("Lasts events",getInstance().toString());
			id++;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("<br>UDID = ");
		str.append(OpenUDID_manager.getOpenUDID());
		str.append("<br>Start = ");
		// toString needs at least one addEvent call first, since firstEvent is only set there.
		str.append(firstEvent.toString());
		for (int i=0;i<eventList.size();i++) {
			str.append("<br>");
			str.append(eventList.get(i).getID());
			str.append(" = ");
			str.append(eventList.get(i).toString());
		}
		return str.toString();
	}
	
}
