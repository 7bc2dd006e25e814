// Stand-in for SmartRefreshLayout 1.0 (com.scwang.smartrefresh.layout.listener): told when the content is pulled up past the threshold at its end.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshlayout);
}
