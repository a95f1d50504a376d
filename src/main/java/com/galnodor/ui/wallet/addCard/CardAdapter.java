/*
 * Shows a list of Card objects as rows, and the flag given at construction decides what a tap
 * does. onCreateViewHolder inflates item_card, and CardViewHolder looks up its four views once per
 * row. onBindViewHolder then fills those views from the card at that position and sets the tap
 * handler. The adapter reads the list and activity it is handed and keeps no other state.
 */
package com.galnodor.ui.wallet.addCard;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.data.CardBrand;
import com.galnodor.data.db.models.Card;
import com.galnodor.ui.wallet.CardViewActivity;
import com.mobapps.client.carvip.R;

import java.util.List;

/**
 * The wallet's cards: brand, last digits, holder and whether it is the default one. A tap opens
 * the card, or, when the wallet was opened to pay a pending amount, returns the card
 * ("card_id") to the screen that opened it.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * Kept by reference and read on every bind and count; after the caller changes it, a matching
     * notify call must follow or the rows and the list fall out of step.
     */
    private final List<Card> cards;
    private final Activity activity;
    /**
     * Fixed for the adapter's life: true makes every tap finish the activity with a result, false
     * opens the card screen.
     */
    private final boolean paymentPending;

    public CardAdapter(List<Card> cards, Activity activity, boolean paymentPending) {
        this.cards = cards;
        this.activity = activity;
        this.paymentPending = paymentPending;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params apply.
        return new CardViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        Card card = cards.get(position);
        // The format string gets only the last four digits, so the full number never reaches the
        // row.
        holder.number.setText(activity.getString(R.string.card_view_hide_numbers, card.getFourLastDigits()));
        holder.owner.setText(card.getOwnerName());
        // Only a VISA match picks the Visa icon; every other result of fromDigits shows the Master
        // icon.
        holder.brand.setImageResource(CardBrand.fromDigits(card.getFourFirstDigits()) == CardBrand.VISA
                ? R.drawable.icon_visa : R.drawable.icon_master);
        // Set in both branches because holders are reused; GONE also frees the label's space.
        holder.defaultLabel.setVisibility(card.isDefault() ? View.VISIBLE : View.GONE);
        // A new listener is set on each bind and captures this card, so a recycled row never acts
        // on the card it showed before.
        holder.itemView.setOnClickListener(v -> {
            if (paymentPending) {
                // The opener gets the card id under "card_id" with RESULT_OK, because setResult
                // runs before finish delivers the result.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("card_id", card.getId()));
                activity.finish();
            } else {
                activity.startActivity(new Intent(activity, CardViewActivity.class)
                        .putExtra(CardViewActivity.cardExtraKey, card));
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        final ImageView brand;
        final TextView number;
        final TextView owner;
        final TextView defaultLabel;

        CardViewHolder(View itemView) {
            super(itemView);
            brand = itemView.findViewById(R.id.cardBrand);
            number = itemView.findViewById(R.id.cardNumberLabel);
            owner = itemView.findViewById(R.id.cardOwnerLabel);
            defaultLabel = itemView.findViewById(R.id.cardDefaultLabel);
        }
    }
}
