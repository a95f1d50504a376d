package com.snappydb;

import org.iq80.leveldb.DBIterator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Stand-in for SnappyDB's key iterator (see DB): the keys in order, from a starting key to the end. */
public class KeyIterator {
    private final DBIterator iterator;

    KeyIterator(DBIterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public String[] next(int max) {
        ArrayList<String> keys = new ArrayList<>();
        while (keys.size() < max && iterator.hasNext()) {
            keys.add(new String(iterator.next().getKey(), StandardCharsets.UTF_8));
        }
        return keys.toArray(new String[0]);
    }

    public void close() {
        try {
            iterator.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
