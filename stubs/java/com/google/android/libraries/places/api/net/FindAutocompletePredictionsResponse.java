package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.Collections;
import java.util.List;

/** Stand-in for the Places SDK's FindAutocompletePredictionsResponse (Google Places can't run here): the predictions the local server returned. */
public final class FindAutocompletePredictionsResponse {
    private final List<AutocompletePrediction> predictions;

    FindAutocompletePredictionsResponse(List<AutocompletePrediction> predictions) {
        this.predictions = Collections.unmodifiableList(predictions);
    }

    public List<AutocompletePrediction> getAutocompletePredictions() {
        return predictions;
    }
}
