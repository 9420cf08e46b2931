// Stand-in for the PinnedHeaderListView library's list view (no registry serves it): a ListView
// whose item clicks are told by section and place in section; headers are not pinned.
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
            ListAdapter adapter = parent.getAdapter() instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter() : (ListAdapter) parent.getAdapter();
            int position = rawPosition - (parent instanceof ListView ? ((ListView) parent).getHeaderViewsCount() : 0);
            if (!(adapter instanceof SectionedBaseAdapter) || position < 0 || position >= adapter.getCount()) {
                return;
            }
            SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
            int section = sectioned.getSectionForPosition(position);
            int inSection = sectioned.getPositionInSectionForPosition(position);
            if (inSection == -1) {
                onSectionClick(parent, view, section, id);
            } else {
                onItemClick(parent, view, section, inSection, id);
            }
        }

        public abstract void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> parent, View view, int section, long id);
    }
}
