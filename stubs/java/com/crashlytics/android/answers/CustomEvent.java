// Stand-in for Crashlytics Answers' CustomEvent (outside library, served by no registry).
// Own code written from the app's callers: a name with its attributes, for the log line.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;

public class CustomEvent {
    private final String name;
    private final LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
