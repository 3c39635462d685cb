package com.tm.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class JsonMessageTest {

    @Test
    public void rendersNestingEscapesAndLists() {
        Reportable element = message -> message.put("x", 1);
        JsonMessage msg = new JsonMessage()
                .put("s", "a{b}\n")
                .put("b", true)
                .put("n", (String) null)
                .put("m", new JsonMessage().put("d", 1.5))
                .put("r", "e", Arrays.asList(element, element))
                .putList("l", Arrays.asList(1, false, null))
                .put("k", Collections.<Reportable>emptyList());
        assertEquals("s{a#$b1$#b#$b2$#\\u000a}b{1}n{null}m{d{1.5}}r{e{x{1}}e{x{1}}}l{1#0#null}", msg.toString());
    }
}
