package com.galnodor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.mobapps.client.carvip.R;
import com.galnodor.ui.search.SimpleSearchActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adapter used for displaying search predictions for Autocomplete.
 */
public class AutocompleteAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * This tag is not read by any of the shown methods.
     */
    private static final String TAG = "AutocompleteAdapter";

    /**
     * Position 0 reports HEADER, but createPredictionViewHolder inflates layoutId for every type
     * except FOOTER, so the first row is inflated and bound like an ordinary item.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    private RectangularBounds bounds;
    private AutocompleteListener listener;
    private int layoutId;
    /**
     * When non-empty, the last element is a null footer sentinel added in performFiltering, and
     * getItemCount counts it.
     */
    private ArrayList<PredictionItem> predictions;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PredictionViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPredictionViewHolder(parent, viewType);
    }

    /**
     * Holder for Places Geo Data Autocomplete prediction items.
     */
    static class PredictionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        TextView address;
        TextView secondaryTextView;

        PredictionViewHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.predictedRow);
            address = itemView.findViewById(R.id.address);
            secondaryTextView = itemView.findViewById(R.id.secondary);
        }
    }
    /**
     * Constructor.
     * @param context - Context that also acts as the {@link AutocompleteListener}.
     * @param layoutId - Layout ID used to inflate Views.
     * @param bounds - Bounds used to bias the autocomplete search results.
     */
    public AutocompleteAdapter(Context context, int layoutId, RectangularBounds bounds) {
        this.context = context;
        this.layoutId = layoutId;
        this.bounds = bounds;
        // The context must implement AutocompleteListener, or this cast throws ClassCastException
        // when the adapter is built.
        this.listener = (AutocompleteListener) context;
    }

    /**
     * Autocomplete suggestion selection listener.
     */
    public interface AutocompleteListener {
        /**
         * Called when an autocomplete suggestion is selected from the {@link RecyclerView} results.
         * @param predictions - all predictions from autocomplete results
         * @param position - position of autocomplete suggestion clicked
         */
        void onPredictionClicked(ArrayList<PredictionItem> predictions, int position);

        /**
         * Called when the last item of the list is clicked.
         * @param position - position of clicked item
         */
        void onLastItemClicked(int position);

        /**
         * Called when prediction search doesn't return any results.
         */
        void onNoResults();

        /**
         * Called when autocomplete prediction results are found.
         */
        void onResultsFound();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // performFiltering runs on the Filter's worker thread, which lets
                // searchPredictions block in Tasks.await; the listener callbacks below are also
                // made from that thread. The list found becomes predictions on the main thread,
                // in publishResults.
                FilterResults results = new FilterResults();
                // A null query leaves predictions unchanged, reports zero results and calls
                // neither listener method.
                if (charSequence != null) {
                    ArrayList<PredictionItem> filterData = searchPredictions(charSequence);
                    results.values = filterData;

                    // If autocomplete predictions were returned.
                    if (filterData != null && filterData.size() > 0) {
                        // The count is taken before the footer is appended: 3 predictions give
                        // count 3 but a list of size 4.
                        results.count = filterData.size();
                        // Add footer
                        filterData.add(null);
                        listener.onResultsFound();
                    } else {
                        // No autocomplete predictions returned.
                        listener.onNoResults();
                    }
                }
                return results;

            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Any query's result, an empty one too, replaces the list shown.
                if (filterResults != null && filterResults.values != null) {
                    predictions = (ArrayList<PredictionItem>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Submit autocomplete prediction request via GMS Places API and wait for its result.
     * @param charSequence - search query from Autocomplete search EditText.
     * @return - the predictions found, empty if the search failed.
     */
    private ArrayList<PredictionItem> searchPredictions(CharSequence charSequence) {
        // Stays empty when the request fails, times out or is interrupted, so callers get an empty
        // list rather than null.
        ArrayList<PredictionItem> autocompletePredictions = new ArrayList<PredictionItem>();
        // Results are biased toward bounds and restricted to the country code "br".
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setCountry("br")
                .setQuery(charSequence.toString())
                .build();

        // Relies on SimpleSearchActivity.placesClient being initialised before any filtering runs.
        Task<FindAutocompletePredictionsResponse> task = SimpleSearchActivity.placesClient.findAutocompletePredictions(request);
        FindAutocompletePredictionsResponse response;

        try {
            // Blocks for up to 60 seconds. Tasks.await throws if called on the main thread.
            // Exceptions are swallowed, and an unfinished or failed task is then caught by
            // isSuccessful.
            Tasks.await(task, 60, TimeUnit.SECONDS);
        }

        catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }
        if (task.isSuccessful()) {
            response = task.getResult();
            if (response != null) {
                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                    // A null style gives the texts without span styling; toString makes every
                    // stored text a String.
                    PredictionItem item = new PredictionItem(prediction.getPlaceId(), prediction.getFullText(null).toString(), prediction.getPrimaryText(null).toString(), prediction.getSecondaryText(null).toString());
                    autocompletePredictions.add(item);
                }
            }

        }
        return autocompletePredictions;
    }

    /**
     * Only FOOTER gets the last-item layout; HEADER and ITEM both inflate layoutId.
     */
    public PredictionViewHolder createPredictionViewHolder(final ViewGroup parent, int viewType) {
        View itemView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Footer view.
        if (viewType == VIEW_TYPE_FOOTER) {
            itemView = inflater.inflate(R.layout.last_item_searchactivity, parent, false);
        }
        else {
            // Main view.
            itemView = inflater.inflate(layoutId, parent, false);
        }
        return new PredictionViewHolder(itemView);

    }


    public void bindViewHolder(final PredictionViewHolder holder, final int position) {
        if (position < predictions.size()) {

            // The footer entry is null, so it gets a click listener but no text.
            if (isLastPosition(position)) {
                // Footer view.
                holder.row.setOnClickListener(view -> handleLastItemClick(position, view));
            } else if (predictions.get(position) != null) {
                // Set text for main view.
                if (predictions.get(position).primaryText != null && predictions.get(position).secondaryText != null) {
                    holder.address.setText(predictions.get(position).primaryText);
                    holder.secondaryTextView.setText(predictions.get(position).secondaryText);
                }
                holder.row.setOnClickListener(view -> handlePredictionClick(position, view));


            }

        }
    }

    private void handleLastItemClick(int position, View view) {
        listener.onLastItemClicked(position);

    }

    private void handlePredictionClick(int position, View view) {
        // The position is captured at bind time. These checks drop clicks past the current end of
        // the list, on the footer a newer list put there, or on rows missing either text.
        if(predictions==null || predictions.size() == 0 || predictions.size() <= position ) return;
            if(predictions.get(position) == null || predictions.get(position).primaryText == null || predictions.get(position).secondaryText == null ) return;
        listener.onPredictionClicked(this.predictions,position);

    }

    @Override
    public int getItemCount() {
        if (this.predictions != null) {
            // Includes the footer sentinel, e.g. 3 predictions give 4 rows.
            return predictions.size() ;
        }
        else return  0;
    }






    @Override
    public int getItemViewType(int position) {
        // The first check wins, so position 0 is never FOOTER; with one prediction plus the
        // footer, position 0 is HEADER and position 1 is FOOTER.
        if (isFirstPosition(position)) {
            return VIEW_TYPE_HEADER;
        }
        else if (isLastPosition(position)) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_ITEM;
    }

    /**
     * @return - true if current autocomplete suggestion is last in list and false otherwise.
     */
    private boolean isLastPosition(int position) {
        // Only valid while predictions is non-null; getItemCount returns 0 otherwise, so no
        // position is asked for.
        return position == predictions.size() - 1;
    }

    /**
     * @return - true if current autocomplete suggestion is first in list and false otherwise.
     */
    private boolean isFirstPosition(int position) {
        return position == 0;
    }

    /**
     * Holder for Places Geo Data Autocomplete prediction items.

     */
    public static class PredictionItem {
        CharSequence placeId;
        public CharSequence fullText;
        public CharSequence primaryText;
        CharSequence secondaryText;
        PredictionItem(CharSequence placeId, CharSequence fullText, CharSequence primaryText, CharSequence secondaryText) {
            this.placeId = placeId;
            this.fullText = fullText;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }


        @Override
        public String toString() {
            // searchPredictions builds fullText with toString, so it is non-null for the items it
            // creates.
            return fullText.toString();
        }
    }
}
