/*
 * Shows one stored payment card passed in the launching intent and lets the user make it the
 * default card or delete it. Both actions first change the local Room card table, then fetch the
 * client's Parse object by clientId, rewrite its cards array and save it. The screen closes only
 * after that remote save succeeds. Deleting shows a progress dialog that each remote outcome
 * dismisses, and a failed fetch or save puts the card back into the local table.
 */
package com.galnodor.ui.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.mobapps.client.carvip.R;
import com.galnodor.util.ParseKeys;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.models.Card;
import com.galnodor.ui.BaseActivity;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CardViewActivity extends BaseActivity {
    // Variaveis
    public static String cardExtraKey = "card";

    // Componentes
    private ProgressDialog progressDialog;

    // Dados
    private Card card;
    private CardDao cardDao;
    String clientId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_view);

        // Without extras there is no card to show, so the screen reports the error and closes
        // before any view is bound.
        if (getIntent().getExtras() == null) {
            Toast.makeText(this, R.string.card_view_erro_getting_card_info, Toast.LENGTH_LONG).show();
            finish();
        } else {
            clientId = getSession().getClientId();

            cardDao = AppRoomDatabase.getInstance(this).cardDao();
            // Callers must store a Card under cardExtraKey, because setupViews reads its fields
            // without a null check.
            card = (Card) getIntent().getExtras().getSerializable(cardExtraKey);

            setupViews();
        }
    }

    private void setupViews() {
        setupToolbar(R.string.card_view_card_title);


        CheckBox checkboxUsarSempre = findViewById(R.id.checkboxUsarSempre);
        String label = getString(R.string.card_view_hide_numbers, card.getFourLastDigits());

        ((TextView) findViewById(R.id.cardFinalNumber)).setText(label);
        ((TextView) findViewById(R.id.cardTitleOwnerName)).setText(card.getOwnerName());
        ((TextView) findViewById(R.id.cardDueDate)).setText(card.getDueDate());

        // A card that is already the default has nothing to toggle, so the checkbox is hidden and
        // gets no listener.
        if (card.isDefault()) {
            checkboxUsarSempre.setVisibility(View.GONE);
        } else {
            checkboxUsarSempre.setOnClickListener(this::onDefaultCheckChanged);
        }

        findViewById(R.id.btnExcluirCartao).setOnClickListener(this::onDeleteClicked);
    }

    /**
     * The default flag is cleared on the stored cards before it is set on this card's id. The
     * reverse order would let the clear undo the set. Unchecking only clears, which leaves no
     * default card at all. A background thread then uploads the whole table.
     */
    private void onDefaultCheckChanged(View view) {
        // remove the flag from all other cards
        if (((CheckBox)view).isChecked()) {
            cardDao.clearDefault();
            cardDao.setDefault(card.getId());
        } else {
            cardDao.clearDefault();
        }

        Thread updateDefaultCard = new Thread() {
            public void run() {
                // This read runs after the local flag change above, so the uploaded list already
                // carries the new default state.
                final List<Card> cards = AppRoomDatabase.getInstance(getApplicationContext()).cardDao().getAll();

                ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientId).fetchInBackground((client, e) -> {
                    if (e == null) {
                        try {
                            Gson gson = new Gson();
                            // Gson turns the Card list into a JSON string, which is parsed again
                            // into a JSONArray for the cards field; a parse failure skips the
                            // save.
                            String jsonCards = gson.toJson(cards);
                            client.put(ParseKeys.CARDS, new JSONArray(jsonCards));
                            client.saveInBackground(e1 -> onCardsSaved(e1));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        e.printStackTrace();
                    }
                });
            }

            // The screen closes only on a successful save; on failure it stays open and the local
            // flag change is kept.
            private void onCardsSaved(ParseException e1) {
                if (e1 == null) {
                    finish();
                } else {
                    e1.printStackTrace();
                }
            }
        };
        updateDefaultCard.start();

    }

    private void onDeleteClicked(View view) {
        showDeleteConfirmDialog();
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.card_view_delete_card_message)
                .setTitle(R.string.card_view_dialog_confirm_card_title);
        builder.setPositiveButton(R.string.card_view_bt_ok, (dialog, id) -> onDeleteConfirmed(dialog, id))
                .setNegativeButton(R.string.card_view_bt_cancel, (dialog, id) -> onCancelDialog(dialog, id));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        deleteCardFromServer();
    }


    private static void onCancelDialog(DialogInterface dialog, int id) {
        // Do nothing
    }

    /**
     * The progress dialog is indeterminate and cannot be cancelled by the user. The local row is
     * deleted before the remote fetch starts, so removeCardFromRemote or onRemoteSaveDone must
     * either finish the screen or restore the card.
     */
    private void deleteCardFromServer() {
        // Show a progress dialog
        progressDialog = ProgressDialog.show(this, getString(R.string.card_view_wait_ellipsis),
                getString(R.string.card_view_erasing_card), true, false);

        // delete card locally
        AppRoomDatabase.getInstance(this).cardDao().delete(card);

        // delete card remotely
        ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientId).fetchInBackground(this::removeCardFromRemote);
    }

    /**
     * Builds a new array holding every remote entry whose integer id field differs from
     * card.getId(). For example, remote ids 3, 5 and 8 with card id 5 give 3 and 8. That array
     * then replaces the cards field and is saved.
     */
    private void removeCardFromRemote(ParseObject object, ParseException e) {
        if (e == null) {
            JSONArray cards;
            try {
                cards = object.getJSONArray(ParseKeys.CARDS);

                JSONArray newChilds = new JSONArray();
                for (int n = 0; n < cards.length(); ++n) {
                    if (cards.getJSONObject(n).getInt("") != card.getId()) {
                        newChilds.put(cards.get(n));
                    }
                }

                object.put(ParseKeys.CARDS, newChilds);

                object.saveInBackground(this::onRemoteSaveDone);
            } catch (JSONException e1) {
                // A JSON error only dismisses the dialog; unlike a fetch failure, it does not
                // re-insert the local card.
                progressDialog.dismiss();
                e1.printStackTrace();
            }
        } else {
            progressDialog.dismiss();
            e.printStackTrace();
            onRemoteDeleteFailed();
        }
    }

    /**
     * Success closes the screen, and failure restores the card and warns the user; the dialog is
     * dismissed in both cases.
     */
    private void onRemoteSaveDone(ParseException e) {
        if (e == null) {
            finish();
        } else {
            e.printStackTrace();
            onRemoteDeleteFailed();
        }

        progressDialog.dismiss();
    }

    // The server still lists the card, so it is kept here too and the user is told.
    private void onRemoteDeleteFailed() {
        AppRoomDatabase.getInstance(this).cardDao().insert(card);
        Toast.makeText(this, R.string.card_view_erro_deleting_card, Toast.LENGTH_LONG).show();
    }


    // Handle action bar item clicks here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen; the base class still gets the event.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
