package cn.udesk.saas.sdk.activity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Ids of the recent incoming messages, so a message delivered twice shows once. */
public class MessageCache {
    private static final MessageCache instance = new MessageCache();
    private final Set<String> ids = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > 200;
        }
    });

    public static MessageCache getInstance() {
        return instance;
    }

    /** True when the id was seen before; a new id is remembered. */
    public synchronized boolean contains(String id) {
        return id != null && !ids.add(id);
    }
}
