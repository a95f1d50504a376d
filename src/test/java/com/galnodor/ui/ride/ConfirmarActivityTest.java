/*
 * Runs ConfirmarActivity and PagamentoActivity under Robolectric against a running backend. The
 * tests cover fare display, payment and voucher choice, sending, resuming and cancelling a
 * request, paying a pending debt, a recovered search, and the signed-out case. openConfirm builds
 * the screen with the extras the home screen sends. serviceList idles the main looper until the
 * fare estimate has filled the visible service list. requestFirstService then picks the first row
 * and clicks through both continue steps. Outcomes are checked by reading ride records with
 * ParseQuery, through the data manager's flags such as isSearchingRace and getRaceId, and through
 * the activities each screen starts. The static raceStatusTimer outlives the activity, so it is
 * cancelled after each test.
 */
package com.galnodor.ui.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galnodor.Await;
import com.galnodor.HomeBackend;
import com.galnodor.MobAppsApplication;
import com.galnodor.data.PaymentMethodLabels;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.Card;
import com.galnodor.models.Client;
import com.galnodor.models.Ride;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.payment.PagamentoActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.util.ParseKeys;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mobapps.client.carvip.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfirmarActivityTest {

    private static MobAppsApplication app() {
        return (MobAppsApplication) RuntimeEnvironment.getApplication();
    }

    /** Each test starts the app anew: the search poll an earlier screen left running ends with it. */
    @After
    public void endSearchPoll() {
        // The timer sits in a static field of ConfirmarActivity, so it survives the activity; it
        // is reached through ReflectionHelpers. It is null when no search poll was started, hence
        // the null check.
        java.util.Timer poll = org.robolectric.util.ReflectionHelpers.getStaticField(ConfirmarActivity.class, "raceStatusTimer");
        if (poll != null) poll.cancel();
    }

    /** The confirm screen as the home screen opens it: from the MASP to the Ibirapuera park. */
    public static ConfirmarActivity openConfirm() {
        // Only these four address parts are set. The request test expects them joined in this
        // order as "Avenida Paulista, Bela Vista, São Paulo, SP".
        Address origin = new Address(Locale.getDefault());
        origin.setThoroughfare("Avenida Paulista");
        origin.setSubLocality("Bela Vista");
        origin.setSubAdminArea("São Paulo");
        origin.setAdminArea("SP");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmarActivity.class)
                .putExtra("origemLatLng", new LatLng(-23.561414, -46.655881))
                .putExtra("addressOrigem", origin)
                .putExtra("destinoLatLng", new LatLng(-23.587416, -46.657634))
                .putExtra("destinoText", "Parque Ibirapuera")
                .putExtra(ParseKeys.DESTINATION_NUMBER, "Avenida Pedro Álvares Cabral, s/n")
                .putExtra("expectedTime", "1");
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // laid out when it is returned.
        return Robolectric.buildActivity(ConfirmarActivity.class, intent).setup().get();
    }

    /** The service rows of the pager's page on screen, once the fare estimate gave them. */
    private static RecyclerView serviceList(ConfirmarActivity confirm) {
        // A one-element array lets the polling lambda hand the found list back out, since lambdas
        // can only capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        Await.until(() -> {
            // Each poll advances the main looper by 100 ms, so posted UI work and delayed
            // callbacks get to run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list[0] = find(confirm.findViewById(R.id.pagerServices), R.id.listServices);
            // The list counts as ready only once it is found, has an adapter, and has a bound row
            // at position 0, meaning at least one service row is on screen.
            return list[0] != null && list[0].getAdapter() != null && list[0].findViewHolderForAdapterPosition(0) != null;
        });
        return list[0];
    }

    /**
     * A depth-first search that returns the first view with the id whose own visibility is
     * VISIBLE; parents' visibility is not checked. A match that is not a RecyclerView throws
     * ClassCastException.
     */
    private static RecyclerView find(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the first service and goes through both steps of the request. */
    public static void requestFirstService(ConfirmarActivity confirm) {
        // Clicking the first row selects that service. The first continue click must then show
        // continueLayout, where the number field is filled in before the second click sends the
        // request.
        serviceList(confirm).findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm.findViewById(R.id.btnContinue).performClick();
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.continueLayout).getVisibility());
        ((EditText) confirm.findViewById(R.id.txtNumberInput)).setText("1578");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // requests are 20 s apart at least
        confirm.findViewById(R.id.btnContinue).performClick();
    }

    /**
     * A blocking server fetch by object id, which throws ParseException when the fetch fails.
     */
    private static ParseObject ride(String id) throws Exception {
        return ParseQuery.getQuery(ParseKeys.CLASS_RACE).get(id);
    }

    @Test
    public void showsTheRouteAndTheFareOfEachServiceByPage() throws Exception {
        HomeBackend.signedInClient();
        ConfirmarActivity confirm = openConfirm();
        RecyclerView rides = serviceList(confirm);
        assertEquals(2, ((ViewPager2) confirm.findViewById(R.id.pagerServices)).getAdapter().getItemCount()); // rides, deliveries
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.tab_layout).getVisibility());
        // The rides page offers two services, and the first one is named CarVip.
        assertEquals(2, rides.getAdapter().getItemCount());
        View carVip = rides.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("CarVip", ((TextView) carVip.findViewById(R.id.serviceName)).getText().toString());
        // The price must be "R$", one horizontal whitespace character, then digits, a comma and
        // two decimals, as in "R$ 23,50". \h also matches the no-break space that currency
        // formatting can insert.
        assertTrue(((TextView) carVip.findViewById(R.id.servicePrice)).getText().toString().matches("R\\$\\h\\d+,\\d\\d"));

        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) confirm.getSupportFragmentManager().findFragmentById(R.id.confirmMapFragment)).getMapAsync(m -> map[0] = m);
        Await.until(() -> map[0] != null);
        // The drawn route is checked through the map's polylines field, read by reflection; a
        // non-empty list means at least one line was drawn.
        Field polylines = GoogleMap.class.getDeclaredField("polylines");
        polylines.setAccessible(true);
        Await.until(() -> {
            try {
                return !((List<?>) polylines.get(map[0])).isEmpty();
            } catch (IllegalAccessException e) {
                // The lambda cannot throw checked exceptions, so the access failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void thePaymentChosenGoesWithTheRequestThatADriverTakes() throws Exception {
        HomeBackend.signedInClient();
        // A static flag, set before the payment screen is built. The wait below expects the
        // promotions view to be visible.
        PagamentoActivity.canQueryPromotions = true;
        ConfirmarActivity confirm = openConfirm();
        serviceList(confirm);
        confirm.findViewById(R.id.linearMethodPay).performClick();
        // Robolectric does not launch started activities, so the intent the confirm screen sent is
        // used to build the payment screen by hand.
        Intent choose = shadowOf(confirm).getNextStartedActivityForResult().intent;
        PagamentoActivity payment = Robolectric.buildActivity(PagamentoActivity.class, choose).setup().get();
        Await.until(() -> payment.findViewById(R.id.radioGroupPayment).getVisibility() == View.VISIBLE
                && payment.findViewById(R.id.viewPromotions).getVisibility() == View.VISIBLE);
        // Money is checked by default before the test switches to debit.
        assertTrue(((RadioButton) payment.findViewById(R.id.methodMoney)).isChecked());
        ((RadioButton) payment.findViewById(R.id.methodDebitCard)).setChecked(true);
        // Ticking this box is what makes the wheelchair-adapted service the first selected service
        // on the saved ride.
        payment.findViewById(R.id.checkBoxAdaptadoCadeirantes).performClick();

        EditText code = payment.findViewById(R.id.editVoucher);
        TextView verdict = payment.findViewById(R.id.invalidVoucher);
        // An unknown code must show the invalid message before a valid code replaces it, so the
        // test covers a rejected code followed by a validated one.
        code.setText("NAOEXISTE");
        payment.findViewById(R.id.btContinue).performClick();
        Await.until(() -> "Código inválido.".contentEquals(verdict.getText()));
        code.setText("carvip15");
        payment.findViewById(R.id.btContinue).performClick();
        Await.until(() -> payment.getString(R.string.payment_voucher_validate).contentEquals(verdict.getText()));
        // With a validated code, continuing closes the payment screen and sets its result intent.
        payment.findViewById(R.id.btContinue).performClick();

        assertTrue(payment.isFinishing());
        Intent chosen = shadowOf(payment).getResultIntent();
        assertEquals(PaymentMethodLabels.DEBIT, chosen.getStringExtra(ParseKeys.PAYMENT_METHOD));
        // Feeds the payment screen's result back to the confirm screen as its activity result.
        shadowOf(confirm).receiveResult(choose, Activity.RESULT_OK, chosen);
        TextView label = confirm.findViewById(R.id.methPayment);
        assertEquals(confirm.getString(R.string.confirm_request_promotion_in_app, confirm.getString(R.string.method_payment_debit)), label.getText().toString());
        // Waits for the service list again before requesting, since the screen may still be
        // updating after the result.
        serviceList(confirm);
        requestFirstService(confirm);
        // The search flag turns on once the request is saved, and from then on getRaceId names the
        // ride on the server.
        Await.until(() -> app().getDataManager().isSearchingRace());
        ParseObject ride = ride(app().getDataManager().getRaceId());
        assertEquals("voucherCarvip", ride.getParseObject(ParseKeys.RACE_PROMOTION).getObjectId());
        // The saved ride points to a payment method object whose id equals the DEBIT label, and to
        // the voucher's object.
        assertEquals(PaymentMethodLabels.DEBIT, ride.getParseObject(ParseKeys.PAYMENT_METHOD).getObjectId());
        assertEquals(ParseKeys.WHEELCHAIR_ADAPTED, ride.getList(ParseKeys.SELECTED_SERVICES).get(0));

        // a driver takes the ride; the push tells the screen, which opens the ride in progress
        assertEquals(200, HomeBackend.master("PUT", "classes/Corrida/" + ride.getObjectId(),
                "{\"taxista\":{\"__type\":\"Pointer\",\"className\":\"Taxista\",\"objectId\":\"taxista1\"},"
                        + "\"status\":{\"__type\":\"Pointer\",\"className\":\"StatusCorrida\",\"objectId\":\"" + RideStatusRefs.ACCEPTED + "\"}}"));
        // Delivers the acceptance to the screen through the racingAccepted local broadcast, after
        // the ride record already carries the driver and the status.
        LocalBroadcastManager.getInstance(confirm).sendBroadcast(new Intent("racingAccepted"));
        Intent[] inProgress = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so this loop skips earlier starts
        // until it reaches TrafficCorrida.
        Await.until(() -> (inProgress[0] = shadowOf(confirm).getNextStartedActivity()) != null
                && inProgress[0].getComponent().getClassName().equals(TrafficCorrida.class.getName()));
        assertEquals(ride.getObjectId(), inProgress[0].getStringExtra("idCorrida"));
        // Besides opening the ride in progress, the acceptance must set the meeting-request flag
        // in the session.
        assertTrue(app().getDataManager().isMeetingRequest());
    }

    @Test
    public void aCodeRejectedAfterAValidOneDropsItsVoucherAndRefusedMethodsStillShow() throws Exception {
        HomeBackend.signedInClient();
        // The payment screen is built directly with money preselected and an origin, with no
        // confirm screen behind it.
        Intent choose = new Intent(app(), PagamentoActivity.class).putExtra(ParseKeys.PAYMENT_METHOD, PaymentMethodLabels.MONEY)
                .putExtra(ParseKeys.ORIGIN_LOCATION, new LatLng(-23.561414, -46.655881));
        PagamentoActivity payment = Robolectric.buildActivity(PagamentoActivity.class, choose).setup().get();
        EditText code = payment.findViewById(R.id.editVoucher);
        TextView verdict = payment.findViewById(R.id.invalidVoucher);
        code.setText("carvip15");
        payment.findViewById(R.id.btContinue).performClick();
        Await.until(() -> payment.getString(R.string.payment_voucher_validate).contentEquals(verdict.getText()));
        code.setText("NAOEXISTE");
        payment.findViewById(R.id.btContinue).performClick();
        Await.until(() -> "Código inválido.".contentEquals(verdict.getText()));
        // Continuing after the rejected code gives a result with VOUCHER_VALID false. The default
        // passed here is true, so a missing extra also fails the assertion.
        payment.findViewById(R.id.btContinue).performClick();
        assertFalse(shadowOf(payment).getResultIntent().getBooleanExtra(ParseKeys.VOUCHER_VALID, true));

        // the session ended on the server, so the methods query is refused: the methods show all the same
        assertEquals(200, HomeBackend.logoutOnServer(ParseUser.getCurrentUser().getSessionToken()));
        // Same intent as before, but the session is now ended on the server. The methods still
        // show and the progress bar is gone, so the refused query does not leave the screen
        // loading.
        PagamentoActivity refused = Robolectric.buildActivity(PagamentoActivity.class, choose).setup().get();
        Await.until(() -> refused.findViewById(R.id.radioGroupPayment).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, refused.findViewById(R.id.progressBarPaymentMethod).getVisibility());
        // Clears the local user, whose session the server no longer accepts.
        ParseUser.logOut();
    }

    @Test
    public void aRequestGoesToTheDriversAndCanBeResumedAndCanceled() throws Exception {
        Client client = HomeBackend.signedInClient();
        ConfirmarActivity confirm = openConfirm();
        requestFirstService(confirm);
        Await.until(() -> app().getDataManager().isSearchingRace());
        String rideId = app().getDataManager().getRaceId();
        // Polls the server until the ride's status is SEARCHING. The fetch's checked exception is
        // rethrown unchecked so the lambda compiles.
        Await.until(() -> {
            try {
                return RideStatusRefs.SEARCHING.equals(ride(rideId).getParseObject(ParseKeys.RACE_STATUS).getObjectId());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ParseObject saved = ride(rideId);
        assertEquals(client.getObjectId(), saved.getParseObject(ParseKeys.RACE_CLIENT).getObjectId());
        // The first service row is the one with object id servCarro.
        assertEquals("servCarro", saved.getParseObject(ParseKeys.RACE_SERVICE).getObjectId());
        assertEquals("Avenida Paulista, Bela Vista, São Paulo, SP", saved.getString(ParseKeys.RACE_ORIGIN_ADDRESS));
        // Counts ChamadaCorrida records that point at this ride. At least two means the request
        // went out to more than one driver.
        assertTrue(HomeBackend.countWhere("ChamadaCorrida", "{\"corrida\":{\"__type\":\"Pointer\",\"className\":\"Corrida\",\"objectId\":\"" + rideId + "\"}}") >= 2);

        // the app is opened again while the request waits
        ConfirmarActivity resumed = Robolectric.buildActivity(ConfirmarActivity.class,
                new Intent().putExtra(ParseKeys.EXTRA_RESUME_SEARCH, true)).setup().get();
        assertEquals(View.VISIBLE, resumed.findViewById(R.id.cancel_search).getVisibility());
        resumed.findViewById(R.id.cancelar_button).performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        // In this dialog the negative button is the one that confirms the cancellation.
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.until(() -> !app().getDataManager().isSearchingRace());
        // Cancelling must clear the search flag, set the ride to canceled by client on the server,
        // and start MainActivity.
        assertEquals(RideStatusRefs.CANCELED_BY_CLIENT, ride(rideId).getParseObject(ParseKeys.RACE_STATUS).getObjectId());
        Await.until(() -> shadowOf(resumed).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(resumed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPendingDebtIsPaidWithTheCardBeforeTheRide() throws Exception {
        // The default locale is changed before the screen is built; the debt amount 12.5 must then
        // appear as "12.50", with a dot.
        Locale.setDefault(Locale.ENGLISH); // a phone set to a language alone, without a country
        Client client = HomeBackend.signedInClient();
        // A JSON pointer to the client, used both in the saved records and in the count query at
        // the end.
        String pointer = "{\"__type\":\"Pointer\",\"className\":\"Cliente\",\"objectId\":\"" + client.getObjectId() + "\"}";
        // 201 means the server created the unpaid debt record.
        assertEquals(201, HomeBackend.master("POST", "classes/Pendencia", "{\"cliente\":" + pointer + ",\"valor\":12.5}"));
        Card card = new Card();
        card.setOwnerName("MARIA TESTE");
        card.setFourFirstDigits("4111");
        card.setFourLastDigits("1111");
        card.setIsDefault(1);
        // The DAO returns the new row id as a long, which is stored back on the card as an int.
        card.setId((int) AppRoomDatabase.getInstance(app()).cardDao().insert(card));
        // the card the payment gateway keeps for the client (validCard)
        assertEquals(201, HomeBackend.master("POST", "classes/CartaoGateway", "{\"cliente\":" + pointer + ",\"final\":\"1111\"}"));

        ConfirmarActivity confirm = openConfirm();
        requestFirstService(confirm);
        Await.until(() -> confirm.findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) confirm.findViewById(R.id.debitText)).getText().toString().contains("12.50"));
        assertEquals("1111", ((TextView) confirm.findViewById(R.id.labelCardFinalNumber)).getText().toString());
        // While a debt is pending, the request stops at the debt panel and no search starts.
        assertFalse(app().getDataManager().isSearchingRace());

        confirm.findViewById(R.id.continuar_pagamento).performClick();
        Await.until(() -> app().getDataManager().isSearchingRace());
        // Counts the client's debts whose paga is not true, which also matches debts where the
        // field is missing. After payment the count must be zero.
        assertEquals(0, HomeBackend.countWhere("Pendencia", "{\"cliente\":" + pointer + ",\"paga\":{\"$ne\":true}}"));
    }

    @Test
    public void aSearchFoundAgainAfterTheAppClosedWhileRequestingLeavesNoWaitWhenCanceled() throws Exception {
        Ride ride = new Ride();
        ride.put(ParseKeys.RACE_CLIENT, HomeBackend.signedInClient());
        ride.put(ParseKeys.RACE_STATUS, RideStatusRefs.getSearchingStatus());
        // A ride saved on the server in searching status, whose id is never stored in the session.
        ride.save();
        // the app closed while the request was saved, before its id was stored
        app().getDataManager().setRaceStatus(RideStatusRefs.TRYING_SAVE);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock, which finds the ride of today
        ConfirmarActivity confirm = openConfirm();
        // The cancel panel appearing shows that the screen found the saved ride and resumed its
        // search.
        Await.until(() -> confirm.findViewById(R.id.cancel_search).getVisibility() == View.VISIBLE);
        confirm.findViewById(R.id.cancelar_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After cancelling and idling the looper, no dialog may still be showing, so the cancel
        // leaves no waiting dialog open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutASignedInClientTheScreenSignsOut() {
        ParseUser.logOut();
        // An empty client id together with no Parse user is the signed-out state.
        app().getDataManager().setClientId("");
        openConfirm();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.confirm_request_ops), shadowOf(dialog).getTitle().toString());
        // The neutral button signs out. Afterwards there is no Parse user and the client id stays
        // empty.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ParseUser.getCurrentUser());
        assertEquals("", app().getDataManager().getClientId());
    }
}
