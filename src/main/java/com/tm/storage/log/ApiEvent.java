/*
 * Stores an API log event as named attributes (type label, timestamp, category, message and
 * optionally duration) and reads them back through typed getters. writeTo nests those attributes
 * in a message of their own under the key "e" of the given message, writing the timestamp as a
 * date.
 */
package com.tm.storage.log;

import com.tm.json.JsonMessage;
import com.tm.json.Reportable;

/**
 * Describes an event recorded by the api log.
 */
public class ApiEvent extends Attributes implements Reportable {

    public enum EventType {
        UNSPECIFIED("unspecified"), API_CALL("api");

        /**
         * Matches labels without regard to case, so "API" gives API_CALL. An unknown or null label
         * falls back to UNSPECIFIED instead of failing.
         */
        public static EventType fromLabel(String label) {
            for (EventType type : values()) {
                if (type.label.equalsIgnoreCase(label)) {
                    return type;
                }
            }

            return UNSPECIFIED;
        }

        public static String labelOf(EventType eventType) {
            return eventType.label;
        }

        public String label;

        EventType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Creates a new event
     *
     * @param type      The type of the event
     * @param timestamp The timestamp of the type
     * @param category  The category of the event
     * @param message   The message of the event
     */
    public ApiEvent(EventType type, long timestamp, String category, String message) {
        // The type is stored by its label rather than the enum constant, and getType converts it
        // back through fromLabel.
        put("event.type", EventType.labelOf(type));
        // The long is boxed to Long here, which is the type the getters cast it back to.
        put("event.timestamp", timestamp);
        put("event.category", category);
        put("event.message", message);
    }

    public ApiEvent(EventType type, long timestamp, String category, String message, long duration) {
        this(type, timestamp, category, message);

        put("event.duration", duration);
    }

    public String getCategory() {
        return (String) get("event.category");
    }

    public EventType getType() {
        return EventType.fromLabel((String) get("event.type"));
    }

    public String getMessage() {
        return (String) get("event.message");
    }

    public Long getTimestamp() {
        return (Long) get("event.timestamp");
    }

    public Long getDuration() { return (Long) get("event.duration"); }

    @Override
    public void writeTo(JsonMessage msg) {
        JsonMessage message = new JsonMessage();

        message.putDate("event.timestamp", getTimestamp().longValue());
        message.put("event.category", getCategory());
        message.put("event.type", getType().toString());
        message.put("event.message", getMessage());
        message.put("event.duration", getDuration().longValue());

        msg.put("e", message);
    }

}
