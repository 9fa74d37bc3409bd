package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;

/**
 * Play Market links (market:) open in the store app.
 */
public class MarketSegue extends SchemeSegue {
    public MarketSegue(Context context) {
        super(context, "market");
    }
}
