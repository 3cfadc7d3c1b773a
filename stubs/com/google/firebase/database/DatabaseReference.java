// Stand-in for Firebase Realtime Database's DatabaseReference: a path into an in-memory map tree
// (no server here); writes copy the maps they change, so reads can share them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DatabaseReference {
    private static final Object LOCK = new Object();
    /**
     * All data lives in this static tree and is lost when the process ends, unlike Firebase, which
     * stores it on its servers.
     */
    private static Object root;
    private final String path;

    DatabaseReference(String path) {
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path + "/" + name);
    }

    public DatabaseReference push() {
        // The key is the current millis, a dash and a random UUID, not a Firebase 20-character
        // push id.
        return child(System.currentTimeMillis() + "-" + UUID.randomUUID());
    }

    public void setValue(Object value) {
        Object data = toData(value);
        synchronized (LOCK) {
            root = put(root, keys(), 0, data);
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object node;
        synchronized (LOCK) {
            node = root;
            for (String key : keys()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        DataSnapshot snapshot = new DataSnapshot(node);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    private String[] keys() {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<Object, Object> map = node instanceof Map ? new HashMap<>((Map<?, ?>) node) : new HashMap<>();
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        try {
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        Object v = toData(f.get(value));
                        if (v != null) {
                            map.put(f.getName(), v);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot store " + value.getClass().getName(), e);
        }
        return map.isEmpty() ? null : map;
    }
}
