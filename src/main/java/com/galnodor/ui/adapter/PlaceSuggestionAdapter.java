/*
 * Turns typed text into Places autocomplete rows for SearchAddressActivity. The Filter from
 * getFilter runs search on its worker thread, which blocks on the shared
 * SearchAddressActivity.placesClient and reports the outcome to the listener. publishResults then
 * swaps in the new list. The rows are the suggestions followed by one extra map row, and taps go
 * back to the listener, which is the context itself. setSessionToken must come before filtering
 * for the searches to carry a session, and releaseSession drops it.
 */
package com.galnodor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.ui.search.SearchAddressActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.mobapps.client.carvip.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Places autocomplete suggestions for SearchAddressActivity: filtering asks its PlacesClient for
 * the typed text within the bounds; the rows are the suggestions, then one to define the place
 * on the map.
 */
public class PlaceSuggestionAdapter extends RecyclerView.Adapter<PlaceSuggestionAdapter.SuggestionViewHolder>
        implements Filterable {

    /**
     * Implemented by the screen that creates the adapter, since the constructor casts its context
     * to this type.
     */
    public interface PlaceSuggestionListener {
        /**
         * Receives the whole list and the tapped index; for example, index 2 is the third
         * suggestion.
         */
        void onPlaceSelected(ArrayList<PlaceSuggestion> suggestions, int position);

        /**
         * The position is the map row's index, which always equals the number of suggestions.
         */
        void onMapRequestedAt(int position);

        /** The search failed or found nothing. Called from the filter's thread. */
        void onSearchFailed();

        /** Suggestions were found. Called from the filter's thread. */
        void onResultsUpdated();
    }

    /**
     * Copies one prediction's id and texts at construction; the fields are public and can be
     * changed afterwards.
     */
    public static class PlaceSuggestion {
        public CharSequence placeId;
        public CharSequence primaryText;
        public CharSequence secondaryText;
        public CharSequence fullText;

        PlaceSuggestion(AutocompletePrediction prediction) {
            placeId = prediction.getPlaceId();
            // The null style argument leaves the matched parts unstyled, so these are plain text.
            primaryText = prediction.getPrimaryText(null);
            secondaryText = prediction.getSecondaryText(null);
            fullText = prediction.getFullText(null);
        }
    }

    /**
     * The map row has its own view type so that it can use last_item_searchactivity instead of
     * layoutId.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_MAP = 1;

    private final Context context;
    private final int layoutId;
    private final RectangularBounds bounds;
    private final PlaceSuggestionListener listener;
    /**
     * Null until setSessionToken runs and again after releaseSession; search sends whatever value
     * it holds at that moment.
     */
    private AutocompleteSessionToken sessionToken;
    /**
     * Never changed in place: clearResults and publishResults each assign a different list object.
     */
    private ArrayList<PlaceSuggestion> suggestions = new ArrayList<>();

    /**
     * @param context the screen, which must be the PlaceSuggestionListener
     */
    public PlaceSuggestionAdapter(Context context, int layoutId, RectangularBounds bounds) {
        this.context = context;
        this.layoutId = layoutId;
        this.bounds = bounds;
        // Throws ClassCastException unless the context implements PlaceSuggestionListener.
        this.listener = (PlaceSuggestionListener) context;
    }

    /** The autocomplete session the searches belong to, until a place of it is fetched. */
    public void setSessionToken(AutocompleteSessionToken sessionToken) {
        this.sessionToken = sessionToken;
    }

    /** Ends the session when no place of it was fetched. */
    public void releaseSession() {
        sessionToken = null;
    }

    public void clearResults() {
        // An empty list makes getItemCount return 0, so the map row disappears too.
        suggestions = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. Filter runs performFiltering on a worker thread and
        // publishResults on the thread whose looper created the filter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint skips both the search and the listener; the empty results that
                // come back change nothing.
                if (constraint != null) {
                    ArrayList<PlaceSuggestion> found = search(constraint.toString());
                    results.values = found;
                    results.count = found.size();
                    // An empty list stands for either no prediction or a failed search, and both
                    // reach onSearchFailed.
                    if (found.isEmpty()) {
                        listener.onSearchFailed();
                    } else {
                        listener.onResultsUpdated();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the rows. An empty one leaves the earlier
                // suggestions on screen until clearResults runs.
                if (results != null && results.count > 0) {
                    // The values are the list that search built in performFiltering, so the cast
                    // matches.
                    suggestions = (ArrayList<PlaceSuggestion>) results.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /** Blocks (the filter's thread) for the suggestions; none when the search fails. */
    private ArrayList<PlaceSuggestion> search(String query) {
        ArrayList<PlaceSuggestion> found = new ArrayList<>();
        // Predictions are biased towards bounds, limited to country "br" and tied to the current
        // session token.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setCountry("br")
                .setSessionToken(sessionToken)
                .setQuery(query)
                .build();
        Task<FindAutocompletePredictionsResponse> task =
                SearchAddressActivity.placesClient.findAutocompletePredictions(request);
        try {
            // Waits at most 60 seconds on the filter's worker thread. A timeout, an interruption
            // or a task failure throws here, and the exception is only printed.
            Tasks.await(task, 60, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An unfinished or failed task is not successful, so such a search returns the empty list
        // and never reaches getResult.
        if (task.isSuccessful() && task.getResult() != null) {
            for (AutocompletePrediction prediction : task.getResult().getAutocompletePredictions()) {
                found.add(new PlaceSuggestion(prediction));
            }
        }
        return found;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size-1 are suggestions and position size is the map row; with 3
        // suggestions, position 3 gives VIEW_TYPE_MAP.
        return position < suggestions.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_MAP;
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_ITEM ? layoutId : R.layout.last_item_searchactivity;
        return new SuggestionViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_MAP) {
            // The map row has no texts to fill, so only its click is set.
            holder.row.setOnClickListener(v -> listener.onMapRequestedAt(position));
        } else {
            PlaceSuggestion suggestion = suggestions.get(position);
            holder.address.setText(suggestion.primaryText);
            holder.secondary.setText(suggestion.secondaryText);
            holder.row.setOnClickListener(v -> listener.onPlaceSelected(suggestions, position));
        }
    }

    /** The suggestions and, when there are any, the row to define the place on the map. */
    @Override
    public int getItemCount() {
        // With no suggestions there is no map row either; 4 suggestions give 5 rows.
        return suggestions.isEmpty() ? 0 : suggestions.size() + 1;
    }

    static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        final View row;
        final TextView address;
        final TextView secondary;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            // Both layouts are searched for predictedRow, which every bind uses. The address and
            // secondary views are only used on suggestion rows.
            row = itemView.findViewById(R.id.predictedRow);
            address = itemView.findViewById(R.id.address);
            secondary = itemView.findViewById(R.id.secondary);
        }
    }
}
