// Stand-in for SmartRefreshLayout 1.0 (com.scwang.smartrefresh.layout): a layout whose content, pulled down at its top or up at its end past a threshold, starts a refresh or a load more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * No header or footer is drawn here: the first child slides by half the finger's travel and rests
 * 60dp out while busy, whereas the library shows header and footer views.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private boolean mEnableRefresh = true;
    private boolean mEnableLoadmore = true;
    private OnRefreshListener mRefreshListener;
    private OnLoadmoreListener mLoadmoreListener;
    private final int mTouchSlop;
    // 触发刷新/加载所需的拖动距离
    private final float mTrigger;
    private float mDownY;
    // 拖动方向: 1 下拉刷新, -1 上拉加载, 0 未拖动
    private int mDirection = 0;
    // 状态: 1 刷新中, -1 加载中, 0 空闲
    private int mState = 0;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mState = 0;
            if (getChildCount() > 0) {
                getChildAt(0).animate().translationY(0);
            }
        }
    };

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTrigger = 60 * context.getResources().getDisplayMetrics().density;
    }

    private boolean checkDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDirection = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDirection == 0 && mState == 0 && getChildCount() > 0) {
            float dy = ev.getY() - mDownY;
            View content = getChildAt(0);
            if (dy > mTouchSlop && mEnableRefresh && !content.canScrollVertically(-1)) {
                mDirection = 1;
            } else if (dy < -mTouchSlop && mEnableLoadmore && !content.canScrollVertically(1)) {
                mDirection = -1;
            }
        }
        return mDirection != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return checkDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        checkDrag(ev);
        if (mDirection == 0) {
            return true;
        }
        View content = getChildAt(0);
        float offset = Math.max(0, (ev.getY() - mDownY) / 2 * mDirection);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            content.setTranslationY(offset * mDirection);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= mTrigger) {
            mState = mDirection;
            mDirection = 0;
            content.animate().translationY(mState * mTrigger);
            if (mState > 0 && mRefreshListener != null) {
                mRefreshListener.onRefresh(this);
            } else if (mState < 0 && mLoadmoreListener != null) {
                mLoadmoreListener.onLoadmore(this);
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mDirection = 0;
            content.animate().translationY(0);
        }
        return true;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadmore(boolean enable) {
        mEnableLoadmore = enable;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
        return this;
    }

    /**
     * Both finish methods post the same runnable, so either one ends a refresh or a load more
     * alike, whereas the library's finishRefresh and finishLoadmore each end only their own state.
     */
    @Override
    public RefreshLayout finishRefresh(int delayed) {
        postDelayed(mFinish, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore(int delayed) {
        postDelayed(mFinish, delayed);
        return this;
    }
}
