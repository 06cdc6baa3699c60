/*
 * Joins single views and whole list adapters into one adapter for a ListView, mapping each list
 * position to the piece that owns it. Pieces stay in insertion order. A position is walked down
 * through them, subtracting each piece's row count until it falls inside one, and the remainder
 * becomes the position inside that piece. One shared observer is registered with every adapter
 * piece and passes their changes and invalidations on to this adapter's own observers. View types
 * are numbered after a reserved first type, each adapter taking the next block of its own type
 * count.
 */
package common.widget.list.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter built from pieces in order: single views, each enabled or not, and whole
 * adapters whose rows follow one another. A change in any adapter piece reaches the list.
 */
public class RowBuilder extends BaseAdapter {

    /** One piece: either a single view or an adapter. */
    private static final class Piece {
        /**
         * The add methods set exactly one of view and adapter; adapter pieces are always made with
         * enabled true, and their rows ask the adapter instead.
         */
        final View view;
        final boolean enabled;
        final ListAdapter adapter;

        Piece(View view, boolean enabled, ListAdapter adapter) {
            this.view = view;
            this.enabled = enabled;
            this.adapter = adapter;
        }

        int count() {
            // An adapter's count is read live on every call, so totals and position lookups follow
            // its changes without re-adding it.
            return adapter == null ? 1 : adapter.getCount();
        }
    }

    private final List<Piece> pieces = new ArrayList<>();

    /**
     * Forwards every adapter piece's notifications, so the list redraws when any adapter's data
     * changes.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /** Adds a view that can't be tapped, such as a spacer or a header. */
    public void add(View view) {
        addItem(view, false);
    }

    public void addItem(View view, boolean enabled) {
        pieces.add(new Piece(view, enabled, null));
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(null, true, adapter));
        // The same observer goes to every adapter, so adding one adapter twice makes
        // registerDataSetObserver throw IllegalStateException, as that observer is already
        // registered with it.
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    /** The piece holding this position; position[0] becomes the offset inside it. */
    private Piece pieceAt(int[] position) {
        // Example: pieces of 1, 3 and 1 rows and position 2; 2 < 1 fails, so it becomes 1, then 1
        // < 3 picks the adapter, leaving offset 1 inside it.
        for (Piece piece : pieces) {
            int count = piece.count();
            if (position[0] < count) {
                return piece;
            }
            position[0] -= count;
        }
        // Reached only past the last row, with position[0] reduced by the whole count.
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : pieces) {
            total += piece.count();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] offset = {position};
        Piece piece = pieceAt(offset);
        if (piece == null) {
            return null;
        }
        // A single view is its own item; adapter rows give their adapter's item at the inner
        // offset.
        return piece.adapter == null ? piece.view : piece.adapter.getItem(offset[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] offset = {position};
        Piece piece = pieceAt(offset);
        if (piece == null || piece.adapter == null) {
            // Single views and positions past the end have no id of their own, so the merged
            // position is used.
            return position;
        }
        return piece.adapter.getItemId(offset[0]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because single views can be disabled, which makes the list ask isEnabled row by
        // row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] offset = {position};
        Piece piece = pieceAt(offset);
        if (piece == null) {
            return false;
        }
        return piece.adapter == null ? piece.enabled : piece.adapter.isEnabled(offset[0]);
    }

    /** Single views aren't recycled; each adapter keeps its own view types after them. */
    @Override
    public int getViewTypeCount() {
        // Starts at 1 so the count stays valid with no adapters; type 0 is never returned, as
        // single views answer IGNORE_ITEM_VIEW_TYPE instead.
        int total = 1;
        for (Piece piece : pieces) {
            if (piece.adapter != null) {
                total += piece.adapter.getViewTypeCount();
            }
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int[] offset = {position};
        // Where the current adapter's block of types starts; single-view pieces don't move it.
        int base = 1;
        for (Piece piece : pieces) {
            int count = piece.count();
            if (offset[0] < count) {
                if (piece.adapter == null) {
                    // The list neither recycles this row nor hands a view in, so the stored view
                    // object is shown as it is.
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                int type = piece.adapter.getItemViewType(offset[0]);
                // Negative types pass through unchanged. Example: adapters with 2 and 3 types get
                // 1–2 and 3–5, so the second adapter's type 1 becomes 4.
                return type < 0 ? type : base + type;
            }
            offset[0] -= count;
            if (piece.adapter != null) {
                base += piece.adapter.getViewTypeCount();
            }
        }
        // Positions past the end are treated like single views.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] offset = {position};
        Piece piece = pieceAt(offset);
        if (piece == null) {
            return null;
        }
        // convertView goes straight to the adapter; since its types map one-to-one into this
        // adapter's range, a recycled view always came from the same adapter and type.
        return piece.adapter == null ? piece.view : piece.adapter.getView(offset[0], convertView, parent);
    }
}
