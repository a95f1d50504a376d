/*
 * Room access to the saved cards. Moving the default takes clearDefault and then setDefault,
 * because setDefault alone leaves any earlier default card flagged as well.
 */
package com.galnodor.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.galnodor.data.db.models.Card;

import java.util.List;

/**
 * The saved cards. At most one is the default one (isDefault = 1); callers clear the flag before
 * setting it on another card.
 */
@Dao
public interface CardDao {

    @Query("SELECT * FROM card")
    List<Card> getAll();

    @Query("SELECT COUNT(*) FROM card")
    int count();

    /** Returns the new card's id. */
    @Insert
    long insert(Card card);

    @Query("UPDATE card SET isDefault = 0")
    void clearDefault();

    @Query("UPDATE card SET isDefault = 1 WHERE id = :id")
    void setDefault(int id);

    @Delete
    void delete(Card card);

    @Query("DELETE FROM card")
    void deleteAll();

    /** A stored card, the default one if there is one; null when no card is stored. */
    @Query("SELECT * FROM card ORDER BY isDefault DESC, id LIMIT 1")
    Card getCard();

    /** The default card, or null when no card is the default. */
    @Query("SELECT * FROM card WHERE isDefault = 1 LIMIT 1")
    Card getDefaultCard();
}
