/*
 * Pads each grid tile by half the spacing on every side, so two neighbouring tiles together make
 * the full gap while the grid's outer edges get only half.
 */
package kr.co.mimetor.jenybiny;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing around every tile of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division drops an odd pixel: spacing 9 gives 4 per side and 8 between tiles.
        int half = spacing / 2;
        outRect.set(half, half, half, half);
    }
}
