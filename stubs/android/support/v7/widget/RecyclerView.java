/*
 * Stand-in for the support library's RecyclerView (android.support.v7.widget).
 * The support library is served only as AARs, which Maven puts on no class path and which come
 * without their R classes, so this small working version takes its place, with only the members
 * the app calls. It is a plain vertical list: it keeps one bound holder per adapter item as its
 * children (holders are reused by view type when the data changes), stacks them top to bottom
 * and scrolls them by dragging. Nothing is recycled; that is enough for the app's short lists.
 */
package android.support.v7.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private boolean hasFixedSize;
    private final List<ViewHolder> holders = new ArrayList<>();

    private int contentHeight;
    private int pendingScrollPosition = NO_POSITION;
    private boolean pendingScrollToTop;
    private final int touchSlop;
    private float lastTouchY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setVerticalScrollBarEnabled(true);
        setWillNotDraw(false);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Stored and never read; the support library uses it to avoid measuring the RecyclerView
        // again when adapter contents change.
        this.hasFixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return hasFixedSize;
    }

    /**
     * The support library throws IllegalArgumentException for a LayoutManager already attached to
     * another RecyclerView; here it is simply reassigned.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.attached.remove(this);
        }
        this.adapter = adapter;
        removeAllViews();
        holders.clear();
        if (adapter != null) {
            adapter.attached.add(this);
        }
        onDataSetChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    // ---- the list ----

    /** Brings the children in line with the adapter: rebinds, creates or removes holders. */
    @SuppressWarnings("unchecked")
    void onDataSetChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::onDataSetChanged);
            return;
        }
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = position < holders.size() ? holders.get(position) : null;
            if (holder == null || holder.itemViewType != viewType) {
                if (holder != null) {
                    holder.position = NO_POSITION;
                    removeViewAt(position);
                    holders.remove(position);
                }
                holder = adapter.onCreateViewHolder(this, viewType);
                holder.itemViewType = viewType;
                if (holder.itemView.getParent() != null) {
                    throw new IllegalStateException("ViewHolder views must not be attached when created");
                }
                holders.add(position, holder);
                addView(holder.itemView, position);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
        while (holders.size() > count) {
            int last = holders.size() - 1;
            holders.remove(last).position = NO_POSITION;
            removeViewAt(last);
        }
        requestLayout();
        invalidate();
    }

    // ---- measuring and laying out: children stacked vertically ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured and stacked even when no LayoutManager is set, whereas the support
        // library lays out nothing until one is.
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int maxWidth = 0;
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                    horizontalPadding + lp.leftMargin + lp.rightMargin, lp.width);
            int childHeightSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            total += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        contentHeight = total;
        int width = resolveSize(Math.max(maxWidth + horizontalPadding, getSuggestedMinimumWidth()),
                widthMeasureSpec);
        int height = resolveSize(Math.max(total + getPaddingTop() + getPaddingBottom(),
                getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            y += lp.topMargin;
            int left = getPaddingLeft() + lp.leftMargin;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin;
        }
        if (pendingScrollPosition != NO_POSITION) {
            int position = pendingScrollPosition;
            pendingScrollPosition = NO_POSITION;
            if (pendingScrollToTop && position < getChildCount()) {
                scrollTo(0, getChildAt(position).getTop() - getPaddingTop());
            } else {
                scrollToPositionNow(position);
            }
        } else {
            scrollTo(getScrollX(), getScrollY());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // ---- scrolling ----

    private int maxScrollY() {
        return Math.max(0, contentHeight + getPaddingTop() + getPaddingBottom() - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        // The support library's RecyclerView ignores scrollTo and only logs a warning; here it
        // moves the view's own scroll, clamped to 0..maxScrollY, and every scroll in this class
        // goes through it.
        super.scrollTo(0, Math.max(0, Math.min(y, maxScrollY())));
    }

    /** Scrolls as little as needed to show the item whole (at the top when it is above). */
    void scrollToPosition(int position) {
        // Package-private here, though public in the support library, so app code reaches it only
        // through LinearLayoutManager.
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        if (!isLaidOut() || isLayoutRequested()) {
            pendingScrollPosition = position;
            // A row not laid out yet (a new adapter's) goes to the top, as LinearLayoutManager does.
            pendingScrollToTop = !getChildAt(position).isLaidOut();
            requestLayout();
            return;
        }
        scrollToPositionNow(position);
    }

    private void scrollToPositionNow(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        View child = getChildAt(position);
        int top = child.getTop() - getPaddingTop();
        int bottom = child.getBottom() + getPaddingBottom() - getHeight();
        if (top < getScrollY()) {
            scrollTo(0, top);
        } else if (bottom > getScrollY()) {
            scrollTo(0, Math.min(top, bottom));
        }
    }

    int findFirstCompletelyVisibleItemPosition() {
        int viewTop = getScrollY();
        int viewBottom = getScrollY() + getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child.getTop() >= viewTop && child.getBottom() <= viewBottom) {
                return i;
            }
        }
        return NO_POSITION;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(contentHeight, getHeight());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? getScrollY() > 0 : getScrollY() < maxScrollY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - lastTouchY) > touchSlop) {
                    dragging = true;
                    lastTouchY = event.getY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = lastTouchY - event.getY();
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollTo(0, getScrollY() + (int) dy);
                    lastTouchY = event.getY();
                    awakenScrollBars();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger only stops the drag; there is no fling, unlike the support
                // library, which keeps scrolling with the release velocity.
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // ---- nested types ----

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> attached = new ArrayList<>();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(attached)) {
                view.onDataSetChanged();
            }
        }

    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The item's position in the adapter, or NO_POSITION when it is not bound. */
        public final int getAdapterPosition() {
            // Set while binding in onDataSetChanged, which rebinds at once; the support library
            // answers NO_POSITION between notifyDataSetChanged and the next layout.
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
