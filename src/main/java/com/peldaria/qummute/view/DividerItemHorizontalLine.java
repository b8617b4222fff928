package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/***
 *
 * <p>
 *     This is used to draw in the horizontal dividers between list items, but not the last one.
 * </p>
 *
 */
public class DividerItemHorizontalLine extends DividerItemDecoration {

    public DividerItemHorizontalLine(Context context, int orientation) {
        super(context, orientation);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int totalNumItems = parent.getAdapter().getItemCount();

        if (position == totalNumItems - 1) {
            outRect.setEmpty();
        } else {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }
}
