/*
 * Lists the cards from the local Room table and opens the add-card screen. The list object is
 * shared with CardAdapter, so reloadCards refills it in place and then notifies the adapter. It
 * runs in onCreate and again in each onResume, so cards added or deleted on other screens appear
 * on return. The screen also records in ObjectStore that the wallet has been opened.
 */
package com.galnodor.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobapps.client.carvip.R;
import com.galnodor.data.ObjectStore;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.Card;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.wallet.addCard.AddCardActivity;
import com.galnodor.ui.wallet.addCard.CardAdapter;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class WalletActivity extends BaseActivity {
    private CardAdapter cardAdapter;
    /**
     * This same instance is handed to CardAdapter; it is only cleared and refilled, never
     * reassigned, so the adapter keeps seeing the current contents.
     */
    private List<Card> cards = new ArrayList<>();
    private RecyclerView cardListView;
    private TextView emptyLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.wallet_action_meu_carteira);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        cardListView = findViewById(R.id.cardList);
        View addCardButton = findViewById(R.id.addCardButton);
        emptyLabel = findViewById(R.id.labelCardListInfo);

        // The third argument is true whenever the launching intent carries the payment_pendent
        // extra, whatever its value.
        cardAdapter = new CardAdapter(cards, this, getIntent().hasExtra("payment_pendent"));

        addCardButton.setOnClickListener(this::onAddCardClicked);

        cardListView.setLayoutManager(new LinearLayoutManager(this));
        cardListView.setAdapter(cardAdapter);

        reloadCards();
        markWalletVisited();
    }

    private void onAddCardClicked(View view) {
        startActivity(new Intent(this, AddCardActivity.class));
    }

    /**
     * With zero cards the empty label is shown and the list hidden, and the adapter is not
     * notified. With one or more cards the adapter is refreshed and the list shown.
     */
    public void reloadCards() {
        cards.clear();
        cards.addAll(AppRoomDatabase.getInstance(this).cardDao().getAll());

        if (cards.size() > 0) {
            cardAdapter.notifyDataSetChanged();

            emptyLabel.setVisibility(View.GONE);
            cardListView.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.VISIBLE);
            cardListView.setVisibility(View.GONE);
            emptyLabel.setText(R.string.wallet_no_card_added);
        }
    }

    /**
     * Writes true under the wallet-clicked key unless that key already reads true. If the read
     * throws, the flag stays false and the write is still tried.
     */
    private void markWalletVisited() {
        boolean walletHasBeenClicked = false;

        try {
            walletHasBeenClicked = ObjectStore.getDatabase(this).getBoolean(getString(R.string.wallet_clicked_tag));
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        if (!walletHasBeenClicked) {
            try {
                ObjectStore.getDatabase(this).put(getString(R.string.wallet_clicked_tag), Boolean.valueOf(true));
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // On a first start this follows the reload in onCreate, so the table is read twice.
        reloadCards();
    }

    // Handle action bar item clicks here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
