package com.galnodor.data;

/**
 * Abstract class representing objects that may be stored in the local database.
 * <p/>
 * Subclasses must override the method key() which is used in three ways:
 * 1) To give a unique identifier to objects of that type;
 * 2) To check that the object was not already added to the database;
 * 3) To search and retrieve objects.
 *
 * @param <T> The subtype class that extends Persistable.
 */
public abstract class Persistable<T> {

    /**
     * Marked transient, so it is skipped by Java serialization. ObjectStore reads it to build the
     * class-name part of each key.
     */
    public transient Class<T> type;

    /**
     * Instantiates a Persistable object with the provided parameters.
     *
     * @param type Type of the subclass extending Persistable.
     */
    public Persistable(Class<T> type) {
        this.type = type;
    }

    /**
     * This is the key used to search for and compare objects.
     *
     * @return The unique identifier of the object.
     */
    public abstract String key();
}
