/*
 * Wraps the layout pass of LinearLayoutManager so that an IndexOutOfBoundsException thrown there
 * is printed and swallowed instead of crashing the app.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 数据刷新时 RecyclerView 偶发的 IndexOutOfBoundsException（Inconsistency detected）不再导致崩溃
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The pass stops where it threw, so this layout can stay incomplete until the next
            // one.
            e.printStackTrace();
        }
    }
}
