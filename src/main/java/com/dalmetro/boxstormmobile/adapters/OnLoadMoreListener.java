/*
 * Callback that ItemAdapter fires when a downward scroll reaches the list end.
 */
package com.dalmetro.boxstormmobile.adapters;

public interface OnLoadMoreListener {
    void onLoadMore();
}
