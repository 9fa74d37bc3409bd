/*
 * A gallery media fragment that attaches a multi-select helper to its thumbnail grid, but only
 * when the hosting activity has multi-select enabled. Item ids map to adapter positions, and each
 * selection toggle updates the shared selection, redraws the row and notifies listeners.
 */
package ru.pelraro.mediabrowser;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.filemanager.BaseBrowser;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.filemanager.SelectedFileInfo;
import ru.pelraro.fragments.view.MultiSelectViewGroup;

public class MediaBrowserFragment extends GalleryMediaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final MultiSelectViewGroup selectorView = (MultiSelectViewGroup) view.findViewById(R.id.selector);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        final ThumbnailSelector selector;
        // The host activity must be a BaseBrowser. When multi-select is off, a null selector is
        // passed, so the selector view gets no item selector.
        if (((BaseBrowser) getActivity()).isMultiSelectEnabled()) {
            selector = new ThumbnailSelector(recyclerView);
        } else {
            selector = null;
        }
        selectorView.setItemSelector(selector);
        return view;
    }

    /**
     * Turns item ids into adapter positions and thumbnails, and stores selection state in the
     * fragment's shared selection. It depends on the adapter being a ThumbnailAdapter.
     */
    private class ThumbnailSelector extends MultiSelectViewGroup.ItemSelector<RecyclerView> {

        public ThumbnailSelector(RecyclerView listView) {
            super(listView);
        }

        @Override
        protected long itemIdOf(View view) {
            // The id is the adapter's stable id when it has them, and otherwise the adapter
            // position itself.
            int listPosition = getView().getChildViewHolder(view).getAdapterPosition();
            if (getView().getAdapter().hasStableIds()) {
                return getView().getAdapter().getItemId(listPosition);
            }
            return listPosition;
        }

        @Override
        public void onItemSelected(long itemId) {
            setItemSelected(itemId, true);
        }

        @Override
        public void onItemDeselected(long itemId) {
            setItemSelected(itemId, false);
        }

        @Override
        public boolean isItemSelected(long itemId) {
            // Selection is stored per SelectedFileInfo built from the thumbnail, not per id or
            // position.
            return getSelection().isSelected(fileInfoAt(positionOf(itemId)));
        }

        private void setItemSelected(long itemId, boolean checked) {
            int itemPosition = positionOf(itemId);
            final SelectedFileInfo info = fileInfoAt(itemPosition);
            getSelection().setSelected(info, checked);
            // The row is redrawn first so it shows the new state, and then listeners of the shared
            // selection are notified.
            getView().getAdapter().notifyItemChanged(itemPosition);
            getSelection().notifySelectionChanged();
        }

        private int positionOf(long itemId) {
            // With stable ids this is the reverse of itemIdOf and needs a view holder currently
            // bound for that id. Without them the id is just cast back to a position.
            return getView().getAdapter().hasStableIds() ? getView().findViewHolderForItemId(itemId).getAdapterPosition() : (int) itemId;
        }

        private SelectedFileInfo fileInfoAt(int position) {
            // Builds a fresh SelectedFileInfo from the thumbnail at that adapter position.
            return SelectedFileInfo.fromThumbnail(((ThumbnailAdapter) getView().getAdapter()).getThumbnail(position));
        }
    }
}
