/*
 * Checks the image pool tab of MainActivity: its list, deleting a row, the start-amount validation
 * toast and the camera it opens. Permissions are granted first so the camera button can start
 * NewCameraActivity, which is then built from the captured intent.
 */
package com.nornenix.photograph.gxyxy.fragment;

import static com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivityTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.MainActivity;
import com.nornenix.photograph.gxyxy.activity.NewCameraActivity;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImagePoolFragmentTest extends JobTestBase {

    // 影像池页签：列表、删除一行、金额不是数字时提示；相机按钮以影像池方式打开相机，照片留在相机里攒成一批（单张模式也不进裁剪）
    @Test
    public void listAndCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = open(MainActivity.class, null);
        tap(main, main.findViewById(R.id.main_tab4));
        RecyclerView list = main.findViewById(R.id.imgpool_recyclerview);
        assertEquals(11, list.getAdapter().getItemCount());//10 行和页脚
        // Row 1 shows its amount with a ￥ prefix.
        assertEquals("￥6661", ((TextView) item(list, 1, R.id.item_imgpool_money)).getText().toString());
        tap(main, item(list, 0, R.id.item_imgpool_del));
        assertEquals(10, list.getAdapter().getItemCount());
        ImagePoolFragment pool = fragment(main, ImagePoolFragment.class);
        ((EditText) main.findViewById(R.id.imgpool_et_startMoney)).setText("12a");
        tap(pool, pool.getView().findViewById(R.id.head_tv_right));
        assertEquals(app.getString(R.string.srt_ocrtv7err), toastText());

        tap(pool, main.findViewById(R.id.imgpool_ib_cam));
        Intent in = nextStarted(main);
        // The camera is told to save its shots into ToolsConf.temporary.
        assertEquals(ToolsConf.temporary, in.getStringExtra("path"));
        NewCameraActivity camera = Robolectric.buildActivity(NewCameraActivity.class, in).setup().get();
        // In single mode one shot raises the counter to 1, and no further activity starts.
        tap(camera, camera.findViewById(R.id.ac_btn_single));
        tap(camera, camera.findViewById(R.id.ac_ib_take_cam));
        TextView count = camera.findViewById(R.id.ac_tv_picnum);
        waitFor(() -> "1".equals(count.getText().toString()));
        assertNull(nextStarted(camera));
    }
}
