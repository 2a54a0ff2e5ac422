/*
 * Base for one row of a MultiAdapter: subclasses fill a holder in onBindViewHolder and return a
 * Creator, which also serves as the adapter's view-type key.
 */
package com.caltatec.base.recyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class MultiBaseItem {

    public abstract void onBindViewHolder(RecyclerView.ViewHolder vh, Context context);


    /**
     * Creates the view holder for one kind of item.
     */
    public interface Creator {

        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    }

    public abstract Creator getCreator();


}
