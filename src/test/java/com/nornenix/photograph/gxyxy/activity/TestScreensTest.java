package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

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
        UpLoadFileBean bean = new UpLoadFileBean();
        bean.setPath(path);
        bean.setImgtype("");
        ArrayList<UpLoadFileBean> list = new ArrayList<>();
        list.add(bean);
        Bundle b = new Bundle();
        b.putString("imgpath", path);
        b.putString("path", new File(path).getParent() + "/");
        b.putString("name", "差旅报销");
        b.putString("imgname", new File(path).getName());
        b.putSerializable("listUfbean", list);
        b.putLong("id", 7);
        TestActivity a = open(TestActivity.class, b);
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
}
