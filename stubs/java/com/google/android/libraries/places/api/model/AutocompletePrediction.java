package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

/**
 * Stand-in for the Places SDK's AutocompletePrediction (Google Places can't run here).
 * One suggestion from the local server. The server sends no match ranges, so the CharacterStyle
 * argument of the text getters is not applied; the texts come back unstyled.
 */
public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final String fullText;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText, String fullText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return new SpannableString(secondaryText);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }
}
