/*
 * Robolectric tests of the card wallet, checked both in the local Room card table and on the
 * backend. A card is entered in AddCardActivity, which checks the fields, asks for confirmation,
 * stores the card and sends it to the backend. Cards are then listed in WalletActivity, made
 * default or deleted in CardViewActivity, and used to request a ride through
 * ConfirmarActivityTest's helpers. Each step is checked through CardDao rows and through the
 * client's cards list read back with ParseQuery. After each test the search polling started by the
 * confirm screen is ended.
 */
package com.galnodor.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.Await;
import com.galnodor.HomeBackend;
import com.galnodor.MobAppsApplication;
import com.galnodor.data.PaymentMethodLabels;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.models.Card;
import com.galnodor.models.Client;
import com.galnodor.ui.payment.PagamentoActivity;
import com.galnodor.ui.ride.ConfirmarActivity;
import com.galnodor.ui.ride.ConfirmarActivityTest;
import com.galnodor.ui.wallet.addCard.AddCardActivity;
import com.galnodor.util.ParseKeys;
import com.mobapps.client.carvip.R;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @After
    public void endSearchPoll() {
        // Reuses ConfirmarActivityTest's cleanup, so a search poll started by a ride request does
        // not go on after the test.
        new ConfirmarActivityTest().endSearchPoll();
    }

    private static CardDao cards() {
        return AppRoomDatabase.getInstance(RuntimeEnvironment.getApplication()).cardDao();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Inserts straight into Room and copies the generated row id back onto the card, so tests can
     * compare ids later; isDefault is 1 for the default card and 0 otherwise.
     */
    private static Card card(String first, String last, int isDefault) {
        Card card = new Card();
        card.setOwnerName("MARIA TESTE");
        card.setFourFirstDigits(first);
        card.setFourLastDigits(last);
        card.setDueDate("12/30");
        card.setIsDefault(isDefault);
        card.setId((int) cards().insert(card));
        return card;
    }

    @Test
    public void aCardIsCheckedHereValidatedByTheBackendKeptOnTheClientAndPaysTheNextRide() throws Exception {
        Client client = HomeBackend.signedInClient();
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // This number differs from the accepted one used below only in its last digit, and month
        // 13 is no valid expiry, so both fields must be flagged.
        type(add, R.id.cardNumber, "4111111111111112");
        type(add, R.id.cardExpirationDate, "13/20");
        type(add, R.id.cardCVV, "123");
        type(add, R.id.cardOwnerName, "MARIA TESTE");
        type(add, R.id.cardOwnerCPF, "529.982.247-25");
        add.findViewById(R.id.btnNextStep).performClick();
        assertNotNull(((EditText) add.findViewById(R.id.cardNumber)).getError());
        assertNotNull(((EditText) add.findViewById(R.id.cardExpirationDate)).getError());
        // Field errors stop the flow before any confirmation dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        type(add, R.id.cardNumber, "4111111111111111");
        type(add, R.id.cardExpirationDate, "12/30");
        add.findViewById(R.id.btnNextStep).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> cards().count() == 1);
        Card saved = cards().getDefaultCard();
        assertEquals("4111", saved.getFourFirstDigits());
        assertEquals("1111", saved.getFourLastDigits());
        // A Parse pointer in REST JSON form; the CartaoGateway count matches rows by this client,
        // last four digits "1111" and brand "visa".
        String pointer = "{\"__type\":\"Pointer\",\"className\":\"Cliente\",\"objectId\":\"" + client.getObjectId() + "\"}";
        assertEquals(1, HomeBackend.countWhere("CartaoGateway", "{\"cliente\":" + pointer + ",\"final\":\"1111\",\"bandeira\":\"visa\"}"));
        Await.until(add::isFinishing); // once the client's cards on the server hold it
        // The client's CARDS list on the server holds exactly one entry for the new card.
        assertEquals(1, ParseQuery.getQuery(ParseKeys.CLIENT_CLASS).get(client.getObjectId()).getList(ParseKeys.CARDS).size());

        // a ride paid in the app, requested next, carries the same client; any stored card pays, the default or not
        cards().clearDefault();
        ConfirmarActivity confirm = ConfirmarActivityTest.openConfirm();
        confirm.findViewById(R.id.linearMethodPay).performClick();
        // The payment screen was started for a result; the test builds it from that same intent
        // and hands its result back to the confirm screen with receiveResult.
        Intent choose = shadowOf(confirm).getNextStartedActivityForResult().intent;
        PagamentoActivity payment = Robolectric.buildActivity(PagamentoActivity.class, choose).setup().get();
        Await.until(() -> payment.findViewById(R.id.radioGroupPayment).getVisibility() == View.VISIBLE);
        ((RadioButton) payment.findViewById(R.id.methodPayInApp)).setChecked(true);
        payment.findViewById(R.id.btContinue).performClick();
        shadowOf(confirm).receiveResult(choose, Activity.RESULT_OK, shadowOf(payment).getResultIntent());
        ConfirmarActivityTest.requestFirstService(confirm);
        MobAppsApplication app = (MobAppsApplication) RuntimeEnvironment.getApplication();
        // The request has gone through once the data manager reports a search; the ride is then
        // read by the stored race id and must carry PAY_IN_APP as its payment method.
        Await.until(() -> app.getDataManager().isSearchingRace());
        assertEquals(PaymentMethodLabels.PAY_IN_APP, ParseQuery.getQuery(ParseKeys.CLASS_RACE).get(app.getDataManager().getRaceId())
                .getParseObject(ParseKeys.PAYMENT_METHOD).getObjectId());
    }

    @Test
    public void theWalletListsTheCardsSetsTheDefaultAndDeletesOne() throws Exception {
        Client client = HomeBackend.signedInClient();
        Card first = card("4111", "1111", 1);
        Card second = card("5555", "4444", 0);

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        RecyclerView list = wallet.findViewById(R.id.cardList);
        // A measure and layout pass so the list binds its rows and
        // findViewHolderForAdapterPosition can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 is the second card, the one inserted as not default, as the default check
        // below confirms.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(wallet).getNextStartedActivity();
        assertEquals(CardViewActivity.class.getName(), open.getComponent().getClassName());

        CardViewActivity view = Robolectric.buildActivity(CardViewActivity.class, open).setup().get();
        CheckBox useAlways = view.findViewById(R.id.checkboxUsarSempre);
        // Ticking use-always makes this card the local default at once, while the screen finishes
        // only after the server copy agrees.
        useAlways.performClick();
        assertEquals(second.getId(), cards().getDefaultCard().getId());
        Await.until(view::isFinishing); // once the client's cards on the server say so too
        List<Object> remote = ParseQuery.getQuery(ParseKeys.CLIENT_CLASS).get(client.getObjectId()).getList(ParseKeys.CARDS);
        assertEquals(2, remote.size());

        // Opened straight with the first card under cardExtraKey rather than through the list.
        CardViewActivity delete = Robolectric.buildActivity(CardViewActivity.class,
                new Intent().putExtra(CardViewActivity.cardExtraKey, first)).setup().get();
        delete.findViewById(R.id.btnExcluirCartao).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> cards().count() == 1);
        assertEquals(second.getId(), cards().getAll().get(0).getId());
        Await.until(delete::isFinishing); // once the server keeps only the other card
        // The one remaining server entry has fourLastDigits "4444", the second card's.
        assertEquals("4444", ParseQuery.getQuery(ParseKeys.CLIENT_CLASS).get(client.getObjectId())
                .getJSONArray(ParseKeys.CARDS).getJSONObject(0).getString("fourLastDigits"));

        // opened to pay a pending amount, the wallet answers with the card chosen
        WalletActivity paying = Robolectric.buildActivity(WalletActivity.class, new Intent().putExtra("payment_pendent", true)).setup().get();
        RecyclerView payList = paying.findViewById(R.id.cardList);
        payList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        payList.layout(0, 0, 1080, 1920);
        payList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Only the second card remains, so it is at position 0 and its id comes back under
        // "card_id".
        assertTrue(paying.isFinishing());
        assertEquals(second.getId(), shadowOf(paying).getResultIntent().getIntExtra("card_id", 0));
    }
}
