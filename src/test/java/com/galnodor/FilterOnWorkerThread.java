/*
 * A Robolectric shadow of Filter. Its filter method runs the framework's real Filter code instead
 * of the default shadow's, so the work moves off the calling thread and the listener hears the
 * results later.
 */
package com.galnodor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Filters as a phone does: on the filter's own worker thread, with the results published on the
 * calling thread. (Robolectric's own shadow filters on the calling thread, where the search
 * adapters may not wait for Places.) Named in robolectric.properties.
 */
@Implements(Filter.class)
public class FilterOnWorkerThread {
    @RealObject
    private Filter realFilter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        // The reflector calls the framework's own filter method directly. Calling
        // realFilter.filter instead would route back into this shadow and recurse.
        reflector(FilterReflector.class, realFilter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
