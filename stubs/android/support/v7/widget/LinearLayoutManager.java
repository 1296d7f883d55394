/*
 * Stand-in for the support library's LinearLayoutManager (android.support.v7.widget).
 * The support library is served only as AARs, which Maven puts on no class path and which come
 * without their R classes, so this small working version takes its place. The stand-in
 * RecyclerView always lays its rows out vertically; this manager scrolls it to a row and finds
 * the first row shown whole.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls so that the item shows, now or after the next layout. */
    public void scrollToPosition(int position) {
        // With no RecyclerView attached the call is dropped, whereas the support library's
        // LinearLayoutManager keeps the position for the next layout.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    /** The first item shown whole, or RecyclerView.NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.findFirstCompletelyVisibleItemPosition()
                : RecyclerView.NO_POSITION;
    }
}
