/*
 * Callback that view holders use to report a clicked row and its position.
 */
package com.dalmetro.boxstormmobile.adapters;

import android.view.View;

public interface ItemClickListener {
    void recyclerViewListClicked(View v, int position);
}
