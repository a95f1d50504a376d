/*
 * Keeps data in a LevelDB folder, with keys as UTF-8 bytes and values as Kryo class-and-object
 * bytes, so getObject returns the class that put wrote. A prefix search seeks to the prefix in the
 * sorted key order, and findKeys stops at the first key without that prefix. Only put and
 * getObject are synchronized, though all share one Kryo.
 */
package com.snappydb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.iq80.leveldb.DBException;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for SnappyDB's key-value store, whose native library loads only on Android: the members
 * the app calls, over the pure-Java LevelDB (org.iq80.leveldb), each value written with Kryo.
 */
public class DB {
    private final File folder;
    private final org.iq80.leveldb.DB store;
    private final Kryo kryo = new Kryo();

    DB(File folder) throws SnappydbException {
        this.folder = folder;
        // objects are made through their no-argument constructor where they have one
        Kryo.DefaultInstantiatorStrategy instantiator = new Kryo.DefaultInstantiatorStrategy();
        instantiator.setFallbackInstantiatorStrategy(new StdInstantiatorStrategy());
        kryo.setInstantiatorStrategy(instantiator);
        try {
            store = Iq80DBFactory.factory.open(folder, new Options().createIfMissing(true));
        } catch (IOException | DBException e) {
            throw new SnappydbException(e);
        }
    }

    public synchronized void put(String key, Object value) throws SnappydbException {
        Output output = new Output(256, -1);
        kryo.writeClassAndObject(output, value);
        store.put(bytes(key), output.toBytes());
    }

    public synchronized <T> T getObject(String key, Class<T> className) throws SnappydbException {
        byte[] value = store.get(bytes(key));
        if (value == null) {
            throw new SnappydbException("Key not found: " + key);
        }
        try {
            return className.cast(kryo.readClassAndObject(new Input(value)));
        } catch (RuntimeException e) {
            throw new SnappydbException(e);
        }
    }

    public boolean getBoolean(String key) throws SnappydbException {
        return getObject(key, Boolean.class);
    }

    public boolean exists(String key) throws SnappydbException {
        return store.get(bytes(key)) != null;
    }

    public void del(String key) throws SnappydbException {
        store.delete(bytes(key));
    }

    /** The keys that start with prefix. */
    public String[] findKeys(String prefix) throws SnappydbException {
        ArrayList<String> keys = new ArrayList<>();
        KeyIterator iterator = findKeysIterator(prefix);
        for (String[] next = iterator.next(1); next.length > 0 && next[0].startsWith(prefix); next = iterator.next(1)) {
            keys.add(next[0]);
        }
        iterator.close();
        return keys.toArray(new String[0]);
    }

    public int countKeys(String prefix) throws SnappydbException {
        return findKeys(prefix).length;
    }

    /** Every key from the first one at or after prefix to the last key of the store. */
    public KeyIterator findKeysIterator(String prefix) throws SnappydbException {
        org.iq80.leveldb.DBIterator iterator = store.iterator();
        iterator.seek(bytes(prefix));
        return new KeyIterator(iterator);
    }

    public void close() throws SnappydbException {
        try {
            store.close();
        } catch (IOException e) {
            throw new SnappydbException(e);
        }
    }

    public void destroy() throws SnappydbException {
        close();
        try {
            Iq80DBFactory.factory.destroy(folder, new Options());
        } catch (IOException e) {
            throw new SnappydbException(e);
        }
    }

    private static byte[] bytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
