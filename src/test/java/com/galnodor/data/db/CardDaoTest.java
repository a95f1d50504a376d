/*
 * Walks the card DAO through the wallet's default-card steps against the app's Room database on
 * Robolectric. Each insert returns a row id, which is cast to int and stored back on the card.
 * Every setDefault is preceded by clearDefault, so at most one card carries the flag. The last
 * block clears the whole database through the app DAO.
 */
package com.galnodor.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.models.AppConfig;
import com.galnodor.data.db.models.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardDaoTest {
    private static Card card(String lastDigits) {
        Card card = new Card();
        card.setFourLastDigits(lastDigits);
        return card;
    }

    /** The wallet's default-card rules, on the main thread as the screens run them. */
    @Test
    public void defaultCardFollowsTheWalletFlow() {
        AppRoomDatabase db = AppRoomDatabase.getInstance(RuntimeEnvironment.getApplication());
        CardDao cards = db.cardDao();

        // AddCardActivity: the first card becomes the default one, the second does not.
        assertEquals(0, cards.count());
        Card first = card("1111");
        // insert returns the new row id as a long. It is stored on the card so that setDefault and
        // delete can address that row.
        first.setId((int) cards.insert(first));
        cards.clearDefault();
        cards.setDefault(first.getId());
        Card second = card("2222");
        second.setId((int) cards.insert(second));
        assertEquals(2, cards.count());
        assertEquals("1111", cards.getDefaultCard().getFourLastDigits());

        // CardViewActivity: "always use" on the second card moves the flag; unticking clears it.
        cards.clearDefault();
        cards.setDefault(second.getId());
        assertEquals("2222", cards.getDefaultCard().getFourLastDigits());
        // getCard returns the default card while one is set.
        assertEquals("2222", cards.getCard().getFourLastDigits());
        cards.clearDefault();
        assertNull(cards.getDefaultCard());
        assertEquals(2, cards.getAll().size());

        cards.delete(second);
        // With no default left and the second card deleted, getCard still returns the remaining
        // card, so it does not depend on the flag.
        assertEquals("1111", cards.getCard().getFourLastDigits());

        // SplashPresenter's logout clears cards and stored config alike.
        db.appConfigDao().insert(new AppConfig());
        // clearAll empties both the card and the config tables, so the config inserted just before
        // reads as null.
        db.getAppDao().clearAll();
        assertNull(cards.getCard());
        assertNull(db.appConfigDao().getConfig());
    }
}
