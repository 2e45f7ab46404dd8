// In-memory stand-in for Realm, used because Realm's native library cannot run under Robolectric.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a fixed copy of the matches, unlike Realm's auto-updating results.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean deleteAllFromRealm() {
        if (items.isEmpty()) {
            return false;
        }
        for (E item : items) {
            Realm.remove(item);
        }
        items.clear();
        return true;
    }
}
