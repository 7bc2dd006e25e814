/*
 * Runs the recognition flow end to end. It signs in against the server's secure path, takes two
 * frames with the new camera screen, lets AiOcrActivity process them, and then checks the stored
 * rows of the bill. Helpers from NewCameraActivityTest build the bill extras, the camera and the
 * scenes. A last step reopens the recognition screen in view mode to read back the stored result.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.billExtras;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.camera;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.scene;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.shoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

public class AiOcrActivityTest extends JobTestBase {

    // 智能识别：拍一张发票和一张白纸，完成后逐张送识别；发票记成票据（999，价税合计），白纸提示未识别；回到单据
    @Test
    public void shotsAreRecognisedIntoTheBill() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn(server.siitUrl().replace("/SiitApp", "/secure/SiitApp"), "wangwu", "Wang@2024");
        // Signing in is expected to store openocr as "3" before any shot is taken.
        assertEquals("3", SpUtil.getString(app, "openocr"));
        // Each see call comes before the shot that should capture it: this scene for frame 1, and
        // the blank scene for frame 2.
        see(downloaded("fp03100230011123145678"));
        Bundle bill = billExtras("ai");
        ActivityController<NewCameraActivity> cc = camera(bill);
        NewCameraActivity camera = cc.get();
        assertEquals("单张", ((TextView) camera.findViewById(R.id.take_mode1)).getText().toString());//另一个按钮是“普通”
        shoot(camera, 1);
        see(scene("blank", 600, 800, 0, 0, 600, 800));
        // Between the two shots the camera goes through a pause and resume, so the second frame is
        // taken after a lifecycle round trip.
        cc.pause().resume();
        shoot(camera, 2);
        tap(camera, camera.findViewById(R.id.ac_ib_close));
        // Closing the camera must start AiOcrActivity, and until that screen runs the first row
        // still has imgtype "-1".
        Intent toAi = waitStarted(camera);
        assertEquals(AiOcrActivity.class.getName(), toAi.getComponent().getClassName());
        List<UpLoadFileBean> rows = rows(bill.getLong("id"));
        assertEquals("-1", rows.get(0).getImgtype());

        // The screen is built from the exact Intent the camera started, so it gets the same extras
        // the camera passed on.
        AiOcrActivity ai = Robolectric.buildActivity(AiOcrActivity.class, toAi).setup().get();
        waitFor(() -> app.getString(R.string.str_successsave).equals(toastText()));
        // Advancing the main looper by 700 ms past the success toast lets the screen's follow-up
        // navigation run, which starts PhotoSelectorActivity and finishes this screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent back = waitStarted(ai);
        assertEquals(PhotoSelectorActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(ai.isFinishing());
        rows = rows(bill.getLong("id"));
        // After recognition the invoice row has type "999", its ticket data stored as a JSON array
        // in imageInfo, and its total in remark, while the blank page keeps "-1".
        assertEquals("999", rows.get(0).getImgtype());
        JSONObject ticket = new JSONArray(rows.get(0).getImageInfo()).getJSONObject(0);
        assertEquals("031002300111", ticket.getString("invcode"));
        assertEquals("23145678", ticket.getString("invnum"));
        assertEquals("100.00", rows.get(0).getRemark());
        assertEquals("-1", rows.get(1).getImgtype());

        // 影像预览里查看已存的识别结果
        Bundle b = new Bundle();
        // With optype "0" and a stored row's path, the screen shows the saved result; the text
        // must contain the code and the total asserted above.
        b.putString("optype", "0");
        b.putString("imgpath", rows.get(0).getPath());
        AiOcrActivity view = open(AiOcrActivity.class, b);
        String shown = ((TextView) view.findViewById(R.id.aiocr_tv_result)).getText().toString();
        assertTrue(shown, shown.contains("发票代码：031002300111") && shown.contains("价税合计：100.00"));
    }
}
