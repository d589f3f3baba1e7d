// Stand-in for the general library's OnItemClickDifListener: item clicks of BaseRecyclerViewAdapter.
package com.generallibrary.adapter.base_recycler;

import android.view.View;

public interface OnItemClickDifListener {
    void onItemClick(View v, int position);
}
