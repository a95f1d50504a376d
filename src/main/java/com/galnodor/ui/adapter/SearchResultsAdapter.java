/*
 * Lists AddressResponse results as rows from view_placesearch, with each one's name above its
 * formatted address. The tapped AddressResponse goes to the SearchResultListener. The list is held
 * by reference, so changes to it show only after the caller notifies the adapter.
 */
package com.galnodor.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.services.connect.geocoding.AddressResponse;
import com.mobapps.client.carvip.R;

import java.util.List;

/**
 * The addresses a search found: name and address in each row; a tap chooses one.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> {

    public interface SearchResultListener {
        void onAddressSelected(AddressResponse address);
    }

    private final List<AddressResponse> results;
    private final SearchResultListener listener;

    /**
     * Neither argument is checked here; the listener must be non-null because taps call it
     * directly.
     */
    public SearchResultsAdapter(List<AddressResponse> results, SearchResultListener listener) {
        this.results = results;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ResultViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_placesearch, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
        AddressResponse address = results.get(position);
        holder.name.setText(address.name);
        holder.address.setText(address.formattedAddress);
        // The lambda captures the bound result itself, so the listener receives this row's
        // AddressResponse rather than an index.
        holder.itemView.setOnClickListener(v -> listener.onAddressSelected(address));
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class ResultViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        ResultViewHolder(View itemView) {
            super(itemView);
            // The layout's ids are reused: the name goes into the view with id address, and the
            // formatted address into secondary.
            name = itemView.findViewById(R.id.address);
            address = itemView.findViewById(R.id.secondary);
        }
    }
}
