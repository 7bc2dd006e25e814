package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** 没有页面打开的测试页 TestActivity（旧版剪裁） */
public class TestScreensTest extends JobTestBase {
    // 剪裁一张照片（openocr 0，不识别）：下一步后按框剪裁、存入单据，一批完了通知相机页
    @Test
    public void testActivityClipsAndSavesThePhoto() throws Exception {
        SpUtil.putString(app, "openocr", "0");
        EventBus.getDefault().register(this);
        String path = downloaded("fp440323132007654321").getPath();
        TestActivity a = open(TestActivity.class, batch("", path));
        loaded();
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(a::isFinishing);
        assertEquals(27, events.get(0).getCode());
        UpLoadFileBean saved = DbUtil.getImageFileHelper().queryAll().get(0);
        assertEquals(7L, (long) saved.getCustomerId());
        assertEquals("0", saved.getImgtype());
        assertTrue(new File(saved.getPath()).exists());
        assertFalse(new File(path).exists());
    }

    // 已识别的发票下一步交识别页；识别页存下后（事件 23）剪裁下一张，两个加载框（showDialog2 的也在内）处理完都关掉
    @Test
    public void testActivityNextPhotoAfterOcrClosesItsDialogs() throws Exception {
        TestActivity a = open(TestActivity.class, batch("1", downloaded("fp440323132007654321").getPath(), downloaded("fp310023113000381234").getPath()));
        loaded();
        tap(a, a.findViewById(R.id.head_tv_right));
        assertEquals(OcrActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        EventBusUtil.sendEvent(new Event<>(23));//识别页保存后发的
        waitFor(() -> a.findViewById(R.id.clipedit_image).getVisibility() == View.VISIBLE);
        assertEquals("2/2", text(a.getWindow().getDecorView(), R.id.clipedit_tv_index));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** 剪裁页的一批照片（都是 imgtype 类型，从第一张开始） */
    private static Bundle batch(String imgtype, String... paths) {
        String path = paths[0];
        ArrayList<UpLoadFileBean> list = new ArrayList<>();
        for (String p : paths) {
            UpLoadFileBean bean = new UpLoadFileBean();
            bean.setPath(p);
            bean.setImgtype(imgtype);
            bean.setCustomerId(7L);
            list.add(bean);
        }
        Bundle b = new Bundle();
        b.putString("imgpath", path);
        b.putString("path", new File(path).getParent() + "/");
        b.putString("name", "差旅报销");
        b.putString("imgname", new File(path).getName());
        b.putSerializable("listUfbean", list);
        b.putLong("id", 7);
        return b;
    }
}
