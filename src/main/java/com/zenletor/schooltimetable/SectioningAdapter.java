package com.zenletor.schooltimetable;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A flat RecyclerView adapter built from sections. Each section is laid out as
 * [ghost header, header] (only when it has a header), its items, then an optional footer.
 * The ghost header is an empty row the subclass creates; it has nothing to bind.
 *
 * Section sizes are cached and rebuilt by every notify* call, so the subclass must call one of
 * them after changing its data.
 */
public abstract class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    // The row kind is kept in the low two bits of the view type and the user type above them,
    // e.g. an item of user type 1 has view type (1 << 2) | KIND_ITEM = 6.
    private static final int KIND_GHOST_HEADER = 0;
    private static final int KIND_HEADER = 1;
    private static final int KIND_ITEM = 2;
    private static final int KIND_FOOTER = 3;
    private static final int KIND_BITS = 2;
    private static final int KIND_MASK = 3;

    // sectionStarts[s] is the adapter position of section s's first row; the extra last entry is
    // the total row count. Null until first needed.
    private int[] sectionStarts;
    private boolean[] sectionHasHeader;
    private boolean[] sectionHasFooter;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private SectioningAdapter adapter;
        private int section;
        private int positionInSection;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The section this row shows now. It is read from the adapter's current position, so it
         * stays right after sections are inserted or removed above it.
         */
        public int getSection() {
            refreshFromAdapterPosition();
            return section;
        }

        /**
         * The item index inside the section (0 for headers and footers).
         */
        public int getPositionInSection() {
            refreshFromAdapterPosition();
            return positionInSection;
        }

        private void refreshFromAdapterPosition() {
            // While a recycled holder is being bound it has no adapter position yet; the values
            // set by onBindViewHolder are used then.
            if (adapter == null) {
                return;
            }
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && position < adapter.getItemCount()) {
                section = adapter.getSectionForAdapterPosition(position);
                positionInSection = adapter.getPositionInSectionForAdapterPosition(section, position);
            }
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GhostHeaderViewHolder extends ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    // What the subclass describes

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int sectionIndex);

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public int getSectionHeaderUserType(int sectionIndex) {
        return 0;
    }

    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        return 0;
    }

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType);

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        throw new IllegalStateException("A section has a header but onCreateHeaderViewHolder is not overridden");
    }

    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerUserType) {
        throw new IllegalStateException("A section has a footer but onCreateFooterViewHolder is not overridden");
    }

    public abstract GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType);

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
    }

    public void onBindFooterViewHolder(FooterViewHolder viewHolder, int sectionIndex, int footerUserType) {
    }

    // Notifications

    public void notifyAllSectionsDataSetChanged() {
        rebuildSections();
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row of the section. Rows are inserted or removed at its end if its size
     * changed.
     */
    public void notifySectionDataSetChanged(int sectionIndex) {
        ensureSections();
        int oldSectionCount = sectionHasHeader.length;
        if (sectionIndex < 0 || sectionIndex >= oldSectionCount) {
            notifyAllSectionsDataSetChanged();
            return;
        }
        int start = sectionStarts[sectionIndex];
        int oldSize = sectionStarts[sectionIndex + 1] - start;
        rebuildSections();
        if (sectionHasHeader.length != oldSectionCount) {
            notifyDataSetChanged();
            return;
        }
        int newSize = sectionStarts[sectionIndex + 1] - start;
        notifyItemRangeChanged(start, Math.min(oldSize, newSize));
        if (newSize > oldSize) {
            notifyItemRangeInserted(start + oldSize, newSize - oldSize);
        } else if (newSize < oldSize) {
            notifyItemRangeRemoved(start + newSize, oldSize - newSize);
        }
    }

    /**
     * Call after the subclass data gained the section at sectionIndex.
     */
    public void notifySectionInserted(int sectionIndex) {
        rebuildSections();
        int start = sectionStarts[sectionIndex];
        notifyItemRangeInserted(start, sectionStarts[sectionIndex + 1] - start);
    }

    /**
     * Call after the subclass data lost the section at sectionIndex.
     */
    public void notifySectionRemoved(int sectionIndex) {
        ensureSections();
        int start = sectionStarts[sectionIndex];
        int size = sectionStarts[sectionIndex + 1] - start;
        rebuildSections();
        notifyItemRangeRemoved(start, size);
    }

    public void notifySectionHeaderChanged(int sectionIndex) {
        int position = getAdapterPositionForSectionHeader(sectionIndex);
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    /**
     * The adapter position of the section's header row, or NO_POSITION if it has no header.
     */
    public int getAdapterPositionForSectionHeader(int sectionIndex) {
        ensureSections();
        if (sectionIndex < 0 || sectionIndex >= sectionHasHeader.length || !sectionHasHeader[sectionIndex]) {
            return RecyclerView.NO_POSITION;
        }
        // The ghost header comes first.
        return sectionStarts[sectionIndex] + 1;
    }

    // RecyclerView.Adapter

    @Override
    public int getItemCount() {
        ensureSections();
        return sectionStarts[sectionStarts.length - 1];
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSectionForAdapterPosition(position);
        int kind = getKindForAdapterPosition(section, position);
        int userType = 0;
        if (kind == KIND_HEADER) {
            userType = getSectionHeaderUserType(section);
        } else if (kind == KIND_ITEM) {
            userType = getSectionItemUserType(section, getPositionInSectionForAdapterPosition(section, position));
        }
        return (userType << KIND_BITS) | kind;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int userType = viewType >> KIND_BITS;
        switch (viewType & KIND_MASK) {
            case KIND_GHOST_HEADER:
                return onCreateGhostHeaderViewHolder(parent);
            case KIND_HEADER:
                return onCreateHeaderViewHolder(parent, userType);
            case KIND_ITEM:
                return onCreateItemViewHolder(parent, userType);
            default:
                return onCreateFooterViewHolder(parent, userType);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int section = getSectionForAdapterPosition(position);
        // Set before the subclass binds, since its bind code and listeners read them.
        holder.adapter = this;
        holder.section = section;
        holder.positionInSection = getPositionInSectionForAdapterPosition(section, position);

        int userType = holder.getItemViewType() >> KIND_BITS;
        switch (getKindForAdapterPosition(section, position)) {
            case KIND_GHOST_HEADER:
                break;
            case KIND_HEADER:
                onBindHeaderViewHolder((HeaderViewHolder) holder, section, userType);
                break;
            case KIND_ITEM:
                onBindItemViewHolder((ItemViewHolder) holder, section, holder.positionInSection, userType);
                break;
            default:
                onBindFooterViewHolder((FooterViewHolder) holder, section, userType);
                break;
        }
    }

    // Position mapping

    private void ensureSections() {
        if (sectionStarts == null) {
            rebuildSections();
        }
    }

    private void rebuildSections() {
        int count = getNumberOfSections();
        sectionStarts = new int[count + 1];
        sectionHasHeader = new boolean[count];
        sectionHasFooter = new boolean[count];
        int position = 0;
        for (int s = 0; s < count; s++) {
            sectionStarts[s] = position;
            sectionHasHeader[s] = doesSectionHaveHeader(s);
            sectionHasFooter[s] = doesSectionHaveFooter(s);
            position += (sectionHasHeader[s] ? 2 : 0) + getNumberOfItemsInSection(s) + (sectionHasFooter[s] ? 1 : 0);
        }
        sectionStarts[count] = position;
    }

    private int getSectionForAdapterPosition(int position) {
        ensureSections();
        // Empty sections share their start with the next one, so take the last section that
        // starts at or before the position.
        int section = 0;
        for (int s = 0; s < sectionHasHeader.length && sectionStarts[s] <= position; s++) {
            section = s;
        }
        return section;
    }

    /**
     * The item index for an item row, 0 for any other row.
     */
    private int getPositionInSectionForAdapterPosition(int section, int position) {
        if (getKindForAdapterPosition(section, position) != KIND_ITEM) {
            return 0;
        }
        return position - sectionStarts[section] - (sectionHasHeader[section] ? 2 : 0);
    }

    private int getKindForAdapterPosition(int section, int position) {
        int offset = position - sectionStarts[section];
        if (sectionHasHeader[section]) {
            if (offset == 0) {
                return KIND_GHOST_HEADER;
            }
            if (offset == 1) {
                return KIND_HEADER;
            }
        }
        if (sectionHasFooter[section] && position == sectionStarts[section + 1] - 1) {
            return KIND_FOOTER;
        }
        return KIND_ITEM;
    }
}
