/*
 * Stand-in for the wearable support library's WearableListView, which no registry here serves.
 * Only the members that the app calls, built on the platform's ListView: the adapter's rows show
 * as a vertical scrolling list, one holder a row; a tap on a row calls the click listener with
 * that row's holder.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class WearableListView extends ListView {

    public abstract static class Adapter {
        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();
    }

    public static class ViewHolder {
        public final View itemView;
        private int mPosition;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            itemView.setTag(this);
        }

        /** The index of the row that this holder was last bound to. */
        public int getPosition() {
            return mPosition;
        }
    }

    public interface ClickListener {
        void onClick(ViewHolder holder);

        void onTopEmptyRegionClick();
    }

    private ClickListener mClickListener;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mClickListener != null) {
                    mClickListener.onClick((ViewHolder) view.getTag());
                }
            }
        });
    }

    public void setAdapter(final Adapter adapter) {
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ViewHolder holder = convertView == null
                        ? adapter.onCreateViewHolder(parent, 0) : (ViewHolder) convertView.getTag();
                holder.mPosition = position;
                adapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    /** Brings the row at this position into view. */
    public void scrollToPosition(int position) {
        setSelection(position);
    }

    /** Scrolls the row nearest the middle of the list to the middle. */
    public void animateToCenter() {
        final int middle = getHeight() / 2;
        View nearest = null;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (nearest == null || Math.abs((child.getTop() + child.getBottom()) / 2 - middle)
                    < Math.abs((nearest.getTop() + nearest.getBottom()) / 2 - middle)) {
                nearest = child;
            }
        }
        if (nearest != null) {
            smoothScrollToPositionFromTop(getPositionForView(nearest),
                    middle - nearest.getHeight() / 2);
        }
    }
}
