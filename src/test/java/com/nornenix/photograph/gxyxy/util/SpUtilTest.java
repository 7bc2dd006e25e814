package com.nornenix.photograph.gxyxy.util;

import android.content.Context;

import com.nornenix.photograph.gxyxy.module.BillNum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SpUtilTest {

    // 待办单据列表 "listbill" 存入后原样读回；存 null 即删除
    @Test
    public void listRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        List<BillNum> list = new ArrayList<>();
        for (String barcode : new String[]{"DJ001", "DJ002"}) {
            BillNum billNum = new BillNum();
            billNum.setBarcode(barcode);
            billNum.setTypename("差旅报销");
            list.add(billNum);
        }
        SpUtil.putList(context, "listbill", list);
        List<BillNum> read = SpUtil.getList(context, "listbill");
        assertEquals(2, read.size());
        assertEquals("DJ002", read.get(1).getBarcode());
        assertEquals("差旅报销", read.get(0).getTypename());

        SpUtil.putList(context, "listbill", null);
        assertNull(SpUtil.getList(context, "listbill"));
    }
}
