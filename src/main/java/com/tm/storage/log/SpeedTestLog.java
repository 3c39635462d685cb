/*
 * Collects reportable speed test events and writes them, tagged with version 1, as a list under
 * "SpeedTestLog" in the given message.
 */
package com.tm.storage.log;

import com.tm.json.JsonMessage;
import com.tm.json.Reportable;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestLog implements Reportable {

    public List<Reportable> events = new ArrayList<>(715);

    @Override
    public void writeTo(JsonMessage message) {
        JsonMessage msg = new JsonMessage();
        msg.put("v", 1);
        msg.put("e", events);

        message.put("SpeedTestLog", msg);

    }

    public boolean hasEvents() {
        return !events.isEmpty();
    }
}
