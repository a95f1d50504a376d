/*
 * Generic callback through which adapters hand back the tapped row's item.
 */
package com.galnodor.ui.adapter;

/** Receives the item of a tapped list row. */
public interface OnItemClickListener<T> {

    void onItemClick(T item);
}
