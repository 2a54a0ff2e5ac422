/*
 * Binds a bare View made by CREATOR to a fixed height in pixels, giving a blank gap in a list.
 */
package com.caltatec.base.item;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.caltatec.base.recyclerView.MultiBaseItem;

public class DefaultNoneItem extends MultiBaseItem {
    private int height;

    public DefaultNoneItem(int height) {
        this.height = height;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Context context) {
        NoneHolder holder = (NoneHolder) vh;
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // A freshly created View has no params yet, so the first bind creates full-width params;
        // later binds only change the height of the existing ones.
        if (params == null) {
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            params.height = height;
        }
    }

    static final Creator CREATOR = new Creator() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return new NoneHolder(new View(parent.getContext()));
        }
    };

    @Override
    public Creator getCreator() {
        return CREATOR;
    }

    static final class NoneHolder extends RecyclerView.ViewHolder {

        public NoneHolder(View view) {
            super(view);
        }
    }
}
