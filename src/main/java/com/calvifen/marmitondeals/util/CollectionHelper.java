package com.calvifen.marmitondeals.util;

import com.calvifen.marmitondeals.model.object.Deal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Methods to help for collections.
 *
 */
public class CollectionHelper {
    /**
     * - Order deals by start date (most recent deal first).
     * @param deals Deals to order.
     */
    public static void orderDeal(ArrayList<Deal> deals) {
        Collections.sort(deals, new Comparator<Deal>() {
            @Override
            public int compare(Deal deal, Deal other) {
                // The swapped arguments give descending order, newest first. Sorting is in place,
                // and a null start date throws.
                return Long.compare(other.getStartDate().getTime(), deal.getStartDate().getTime());
            }
        });
    }
}
