/*
 * Lays out one RecyclerView list as header items, then content items, then footer items, and lets
 * each item supply its own holder. getItemCount and onBindViewHolder map a list position into one
 * of the three sections, and getItemViewType gives each distinct Creator a number on first sight
 * and caches it. onCreateViewHolder then finds the Creator behind a number, so a type must be
 * asked for before its holder is created, which is the order RecyclerView uses.
 */
package com.caltatec.base.recyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_CONTENT = 0;
    private static final int TYPE_HEADER = 1 << 30; // 0100 0000 0000 0000 0000 0000 0000 0000
    private static final int TYPE_FOOTER = 1 << 31; // 1000 0000 0000 0000 0000 0000 0000 0000
    private static final int TYPE_MASK = TYPE_HEADER | TYPE_FOOTER;
    private static final int TYPE_SHIFT = 30;
    /**
     * Keyed by Creator, so every item sharing a Creator shares a view type and holder kind; the
     * first section that meets a Creator fixes its section bits.
     */
    HashMap<MultiBaseItem.Creator, Integer> mViewTypeMap = new HashMap<>();
    /**
     * Counter behind the low bits of each type; it only grows, so the first Creator met gets 1.
     */
    private int mTypeValue;
    private ArrayList<MultiBaseItem> mHeaderItems;
    private ArrayList<MultiBaseItem> mFooterItems;
    private List<MultiBaseItem> mContentItems;
    private Context mContxt;

    // Top two bits hold the section (header/footer/content), the rest the type counter
    private int makeViewType(int type, int mode) {
        // For example, the third Creator met, found in the footer section, gets 0x80000003, a
        // negative number because the top bit is the sign bit.
        return (mode & TYPE_MASK) | (type & ~TYPE_MASK);
    }

    public MultiAdapter(List<MultiBaseItem> modelList, Context context) {
        // The caller's list is kept, not copied, so later changes to it change the counts and
        // positions here.
        this.mContentItems = modelList;
        mContxt = context;
    }

    public void addHeadViewItem(MultiBaseItem mr) {
        if (mHeaderItems == null) {
            mHeaderItems = new ArrayList<>();
        }

        mHeaderItems.add(mr);
    }

    public void removeHeadViewItem(MultiBaseItem mr) {
        if (mHeaderItems != null) {
            mHeaderItems.remove(mr);
        }
    }

    public void addFooterViewItem(MultiBaseItem mr) {
        if (mFooterItems == null) {
            mFooterItems = new ArrayList<>();
        }

        mFooterItems.add(mr);
    }

    public void removeFooterViewItem(MultiBaseItem mr) {
        if (mFooterItems != null) {
            mFooterItems.remove(mr);
        }
    }

    public int getHeadItemSize() {
        return mHeaderItems == null ? 0 : mHeaderItems.size();
    }

    public int getFooterItemSize() {
        return mFooterItems == null ? 0 : mFooterItems.size();
    }

    public int getContentItemSize() {
        return mContentItems == null ? 0 : mContentItems.size();
    }

    public int getItemCount() {
        int size = 0;
        size += getContentItemSize();
        size += getHeadItemSize();
        size += getFooterItemSize();
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With 2 headers, 5 content items and 1 footer, positions 0-1 are headers, 2-6 map to
        // content 0-4 and 7 maps to footer 0.
        if (position < getHeadItemSize()) {
            MultiBaseItem headerView = mHeaderItems.get(position);
            headerView.onBindViewHolder(holder, mContxt);
        } else if (position >= getHeadItemSize() + getContentItemSize()) {
            int footerIndex = getHeadItemSize() + getContentItemSize();
            MultiBaseItem footerView = mFooterItems.get(position - footerIndex);
            footerView.onBindViewHolder(holder, mContxt);
        } else {
            MultiBaseItem contentItem = mContentItems.get(position - getHeadItemSize());
            contentItem.onBindViewHolder(holder, mContxt);
        }
    }

    public int getItemViewType(int position) {
        int res = 0;
        if (position < getHeadItemSize()) {
            MultiBaseItem headerItem = mHeaderItems.get(position);
            MultiBaseItem.Creator cr = headerItem.getCreator();
            Integer type = mViewTypeMap.get(cr);
            if (type == null) {
                // The counter is advanced before use, so types stay distinct even across sections.
                type = makeViewType(++mTypeValue, TYPE_HEADER);
                mViewTypeMap.put(cr, type);
            }
            res = type;

        } else if (position >= getHeadItemSize() + getContentItemSize()) {
            int footerIndex = getHeadItemSize() + getContentItemSize();
            MultiBaseItem footerItem = mFooterItems.get(position - footerIndex);
            MultiBaseItem.Creator cr = footerItem.getCreator();
            Integer type = mViewTypeMap.get(cr);
            if (type == null) {
                type = makeViewType(++mTypeValue, TYPE_FOOTER);
                mViewTypeMap.put(cr, type);
            }
            res = type;

        } else {
            MultiBaseItem contentItem = mContentItems.get(position - getHeadItemSize());
            MultiBaseItem.Creator cr = contentItem.getCreator();
            Integer type = mViewTypeMap.get(cr);
            if (type == null) {
                type = makeViewType(++mTypeValue, TYPE_CONTENT);
                mViewTypeMap.put(cr, type);
            }
            res = type;
        }
        return res;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (Map.Entry<MultiBaseItem.Creator, Integer> typeEntry : mViewTypeMap.entrySet()) {
            // An Integer compared with an int is unboxed, so this compares values; the scan is
            // linear in the number of Creators seen.
            if (typeEntry.getValue() == viewType) {
                return typeEntry.getKey().onCreateViewHolder(parent);
            }
        }
        // Only reached for a number that getItemViewType never handed out.
        return null;
    }

}
