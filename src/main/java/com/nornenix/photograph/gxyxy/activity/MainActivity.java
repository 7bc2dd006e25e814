/*
 * Hosts the five-tab home screen. Each radio button maps by position to one fragment, which is
 * created the first time its tab is shown and afterwards only hidden or shown, so every tab keeps
 * its state while another is visible. Fragments carry the tag "tab" plus their index, which lets
 * initView pick up fragments the system restored and keep the tab that was visible. It also relays
 * EventBus traffic: it fires refresh events on restart, forwards picked invoice images, and reacts
 * to the to-do count, pocket selection and upload result events.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.fragment.BillFragment;
import com.nornenix.photograph.gxyxy.fragment.ImagePoolFragment;
import com.nornenix.photograph.gxyxy.fragment.InvoicesFragment;
import com.nornenix.photograph.gxyxy.fragment.StaydoFragment;
import com.nornenix.photograph.gxyxy.fragment.UserinfoFragment;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;

import java.util.ArrayList;

/**
 * 首页：单据、发票、待办、影像池、我的 五个页签，切换时隐藏/显示
 */
public class MainActivity extends BaseActivity {
    /**
     * Tab button ids; position i in this array is also the index into fragments and the argument
     * to newFragment.
     */
    private final int[] tabIds = {R.id.main_tab1, R.id.main_tab2, R.id.main_tab3, R.id.main_tab4, R.id.main_tab5};
    private final Fragment[] fragments = new Fragment[tabIds.length];
    /**
     * Index of the visible tab, or -1 before any tab has been shown; showTab reads it to decide
     * what to hide.
     */
    private int current = -1;
    private RadioButton tabStaydo;

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initView() {
        for (int id : tabIds) {
            findById(id).setOnClickListener(this);
        }
        tabStaydo = findById(R.id.main_tab3);
        for (int i = 0; i < tabIds.length; i++) {//页面重建时用回系统恢复的页签，仍显示原来的那个
            fragments[i] = getFragmentManager().findFragmentByTag("tab" + i);
            // If several restored fragments are visible, the last one wins; when one is found,
            // showTab below returns at once because index equals current.
            if (fragments[i] != null && !fragments[i].isHidden()) {
                current = i;
            }
        }
        showTab(current < 0 ? 0 : current);
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View view) {
        for (int i = 0; i < tabIds.length; i++) {
            if (view.getId() == tabIds[i]) {
                showTab(i);
            }
        }
    }

    /**
     * 显示第 index 个页签，第一次显示时才创建
     */
    private void showTab(int index) {
        // Tapping the tab that is already visible builds no transaction.
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (current >= 0) {
            transaction.hide(fragments[current]);
        }
        if (fragments[index] == null) {
            fragments[index] = newFragment(index);
            transaction.add(R.id.main_container, fragments[index], "tab" + index);
        } else {
            transaction.show(fragments[index]);
        }
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
        current = index;
    }

    private Fragment newFragment(int index) {
        switch (index) {
            case 1:
                return new InvoicesFragment();
            case 2:
                return new StaydoFragment();
            case 3:
                return new ImagePoolFragment();
            case 4:
                return new UserinfoFragment();
            default:
                // Index 0, and any index outside 1 to 4, gives the bill list.
                return new BillFragment();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //从登录、口袋等页面返回：刷新口袋列表和待办（口袋页返回发的 Event 16 也由此刷新）
        EventBusUtil.sendEvent(new Event(21));
        EventBusUtil.sendEvent(new Event(12));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //发票页选择的图片交给发票页识别
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> pathList = data.getStringArrayListExtra("result");
            // Only the first returned path is sent, as event 17.
            EventBusUtil.sendEvent(new Event<>(17, pathList.get(0)));
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void receiveEvent(Event event) {
        switch (event.getCode()) {
            case 11://待办未绑定数量
                // The payload's string form must parse as an int; for example, 3 shows the tab
                // label followed by (3), while 0 shows the bare label.
                int count = Integer.parseInt(event.getData().toString());
                tabStaydo.setText(count > 0 ? getStr(R.string.str_main_tab3) + "(" + count + ")" : getStr(R.string.str_main_tab3));
                break;
            case 31://选中的口袋
                BillBean billBean = (BillBean) event.getData();
                // The chosen pocket's name, folder path and id travel to the photo selector as
                // extras.
                Bundle bundle = new Bundle();
                bundle.putString("name", billBean.getName());
                bundle.putString("path", billBean.getPath());
                bundle.putLong("id", billBean.getId());
                startActivity(PhotoSelectorActivity.class, bundle);
                break;
            case 99://上传结果
                if (!"".equals(event.getData().toString())) {
                    showToast(event.getData().toString());
                }
                break;
        }
    }
}
