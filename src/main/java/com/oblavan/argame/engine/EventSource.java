package com.oblavan.argame.engine;

/**
 * One causal chain of events: every event executed on behalf of the same source counts here,
 * so that an event that (directly or not) triggers itself is stopped.
 */
public class EventSource {

	// Far above any legitimate chain, and low enough to stay clear of the stack's limit.
	private static final int MAX_EXECUTED_EVENTS = 100;

	public int executedEventscount = 0;

	public boolean isInfiniteLoop() {
		return executedEventscount > MAX_EXECUTED_EVENTS;
	}
}
