/*
 * Exercises ObjectStore as a keyed store grouped by class. It covers storing under a key,
 * replacing, reading, counting, deleting one object or every object of a class without touching
 * other classes, and reopening empty after the database is destroyed.
 */
package com.galnodor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {
    /**
     * Builds a Record under the given key; the alias is the value the assertions read back.
     */
    private static Record record(String key, String alias) {
        Record record = new Record(Record.class, key);
        record.setAlias(alias);
        return record;
    }

    @Test
    public void objectsAreKeptAndRemovedByClass() {
        ObjectStore store = ObjectStore.getInstance(RuntimeEnvironment.getApplication());
        store.put(record("d1", "Ana"));
        store.put(record("d2", "Bruno"));
        // save under an existing key replaces the object: d2's alias becomes Carla, and the count
        // stays at 2.
        store.save(record("d2", "Carla"));
        store.put(new Preference("p", "1"));
        RideInfo ride = new RideInfo();
        ride.name = "r1";
        store.put(ride);

        assertEquals("Carla", store.get(Record.class, "d2").getAlias());
        assertEquals(2, store.getAll(Record.class).size());
        assertEquals(2, store.count(Record.class));

        // Deletion matches by key, not by content: a record with a null alias still removes d1. A
        // second delete by id then finds nothing and returns false.
        assertTrue(store.delete(record("d1", null)));
        assertFalse(store.deleteById(Record.class, "d1"));
        assertNull(store.get(Record.class, "d1"));

        // deleteAll removes only Record objects; the Preference and RideInfo objects remain.
        store.deleteAll(Record.class);
        assertEquals(0, store.count(Record.class));
        assertEquals("1", store.get(Preference.class, "p").value);
        assertEquals(1, store.count(RideInfo.class));

        // a destroyed store opens anew, empty
        ObjectStore.destroyDatabase();
        store = ObjectStore.getInstance(RuntimeEnvironment.getApplication());
        store.put(record("d3", "Dora"));
        assertEquals("Dora", store.get(Record.class, "d3").getAlias());
        // The Preference stored before is gone as well, so destroying the database clears every
        // class, not only Record.
        assertNull(store.get(Preference.class, "p"));
    }
}
