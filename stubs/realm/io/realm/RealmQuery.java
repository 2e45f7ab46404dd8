// In-memory stand-in for Realm, used because Realm's native library cannot run under Robolectric.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Tests each stored object's fields by reflection when findFirst or findAll runs, instead of
 * querying Realm's native database.
 */
public class RealmQuery<E> {
    private final Class<E> clazz;
    // Conditions inside one group are ORed; the groups are ANDed.
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private boolean orPending;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * Only String and Boolean overloads of equalTo exist here, unlike Realm's many typed ones.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> or() {
        orPending = true;
        return this;
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return addCondition(fieldName, Objects::nonNull);
    }

    public E findFirst() {
        List<E> matches = matching();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matching());
    }

    private RealmQuery<E> addCondition(String fieldName, Predicate<Object> test) {
        Field field = findField(fieldName);
        Predicate<Object> condition = object -> test.test(read(field, object));
        if (orPending && !groups.isEmpty()) {
            groups.get(groups.size() - 1).add(condition);
        } else {
            List<Predicate<Object>> group = new ArrayList<>();
            group.add(condition);
            groups.add(group);
        }
        orPending = false;
        return this;
    }

    private List<E> matching() {
        List<E> result = new ArrayList<>();
        for (Object object : Realm.objectsOf(clazz)) {
            boolean matches = groups.stream().allMatch(group -> group.stream().anyMatch(c -> c.test(object)));
            if (matches) {
                result.add(clazz.cast(object));
            }
        }
        return result;
    }

    /**
     * Dotted link paths are not followed, unlike Realm, which queries through linked objects.
     */
    private Field findField(String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // keep walking up the class hierarchy
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
