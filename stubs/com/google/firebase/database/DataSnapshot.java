// Stand-in for Firebase Realtime Database's DataSnapshot: data read at a path, mapped by field name.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T result = constructor.newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Object v = map.get(f.getName());
                    Class<?> t = f.getType();
                    if (t.isPrimitive()) {
                        t = Array.get(Array.newInstance(t, 1), 0).getClass();
                    }
                    // Values whose type doesn't match the field, such as a Long for an int field,
                    // are skipped silently, where Firebase converts numbers or throws
                    // DatabaseException.
                    if (!Modifier.isStatic(f.getModifiers()) && t.isInstance(v)) {
                        f.setAccessible(true);
                        f.set(result, v);
                    }
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e);
        }
    }
}
