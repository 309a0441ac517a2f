/*
 * Copies annotated instance fields of an object into a Bundle and back by reflection, walking from
 * the object's own class up to, but not including, Object. save and restore build keys the same
 * way, so a value saved for one class's field is read back only into that same declared field, and
 * a subclass field that shares a name with a superclass field keeps its own entry.
 */
package saveme;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Saves the {@link Save} fields of an object (its class and superclasses) into a Bundle and
 * restores them, keyed by declaring class and field name. Values must be Serializable or null.
 */
public final class SaveMeAPI {
    private SaveMeAPI() {
    }

    public static void save(Object target, Bundle bundle) {
        // Superclass fields are visited as well; static fields are skipped because they are not
        // instance state.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(Save.class) || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    // A value that is not Serializable throws ClassCastException here; null is
                    // stored as a null entry.
                    bundle.putSerializable(key(c, f), (Serializable) f.get(target));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static void restore(Object target, Bundle bundle) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(Save.class) || Modifier.isStatic(f.getModifiers())) continue;
                String key = key(c, f);
                // A key missing from the bundle leaves the field's current value as it is.
                if (!bundle.containsKey(key)) continue;
                try {
                    f.setAccessible(true);
                    // Primitive fields were boxed on save and are unboxed here; a null entry for a
                    // primitive field throws IllegalArgumentException.
                    f.set(target, bundle.getSerializable(key));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static String key(Class<?> c, Field f) {
        // For field count in com.x.Foo the key is com.x.Foo#count.
        return c.getName() + "#" + f.getName();
    }
}
