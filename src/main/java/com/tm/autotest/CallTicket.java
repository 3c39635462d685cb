/*
 * Records which task started the most recent outgoing call and persists it in preferences so it
 * can be read back later. saveTicket writes the type ordinal, task id and start time, or removes
 * all three when given null. loadTicket returns null unless all three are present.
 */
package com.tm.autotest;

import com.tm.o.prefs.PreferenceStore;
import com.tm.o.prefs.PreferencesEditor;

public class CallTicket {

	public enum TicketType {
		MANUAL,
		AUTOMATIC
	}

	private static final String PREFS_KEY_ID = "CALL_TICKET_TASK_ID";

	private static final String PREFS_KEY_TYPE = "CALL_TICKET_TYPE";

	private static final String PREFS_KEY_TIME = "CALL_TICKET_TASK_INIT";

	public TicketType ticketType = TicketType.MANUAL;

	public long taskId = 0;

	public long taskStart = 0;

	public static void saveTicket(CallTicket ticket) {
		PreferencesEditor editor = new PreferencesEditor();

		if (ticket != null) {
			editor.putInt(PREFS_KEY_TYPE, ticket.ticketType.ordinal());
			editor.putLong(PREFS_KEY_ID, ticket.taskId);
			editor.putLong(PREFS_KEY_TIME, ticket.taskStart);
		} else {
			editor.remove(PREFS_KEY_ID);
			editor.remove(PREFS_KEY_TYPE);
			editor.remove(PREFS_KEY_TIME);
		}

		editor.apply();
	}

	public static CallTicket loadTicket() {
		int ordinalType = PreferenceStore.getInt(PREFS_KEY_TYPE, -1);
		long taskId = PreferenceStore.getLong(PREFS_KEY_ID, -1L);
		long taskTime = PreferenceStore.getLong(PREFS_KEY_TIME, -1L);
		// -1 marks a missing value, so a stored id or time of exactly -1 also reads as no ticket.
		if (ordinalType == -1 || taskId == -1 || taskTime == -1) {
			return null;
		}

		CallTicket ticket = new CallTicket();
		ticket.ticketType = TicketType.values()[ordinalType];
		ticket.taskId = taskId;
		ticket.taskStart = taskTime;

		return ticket;
	}

}
