/*
 * Builds a search screen: a header with a "查询" action, two radio groups that set a category flag,
 * start and end date fields that open pickers, start and end amount fields, and a list with a
 * footer and per-item delete. initView wires the views and fills the list with ten "test" strings.
 * doBusiness then creates one date dialog for each date field and attaches the delete handler.
 * Picked dates are kept as milliseconds in t1 and t2, and a start later than the end is refused.
 * The query action only checks that each amount entered is numeric.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.NewCameraActivity;
import com.nornenix.photograph.gxyxy.adapter.ImgPoolAdapter;
import com.nornenix.photograph.gxyxy.base.BaseFragment;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxTimeTool;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.ocrutil.MoneyisStrTools;
import com.nornenix.photograph.gxyxy.view.picker.DatePickerDialog;
import com.nornenix.photograph.gxyxy.view.picker.DateUtil;
import com.socks.library.KLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ImagePoolFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup rg1, rg2;
    private RecyclerView recyclerView;
    private TextView head_right, head_title;
    private ImageButton left_ib, cam_ib;
    private Button right_btn;
    private EditText start_Date, end_Date, start_Money, end_Money;
    private ImgPoolAdapter imgPoolAdapter;
    /**
     * dateDialog belongs to the start field and dateDialog2 to the end field. Both are created in
     * doBusiness, and widgetClick calls show() on them without a null check.
     */
    private Dialog dateDialog, dateDialog2;
    /**
     * Start and end times in milliseconds, 0 until picked. The order check only applies once both
     * are above 0.
     */
    private long t1, t2;
    /**
     * "1" to "6" for the six radio buttons, "" until one is checked. Both groups write to this one
     * field, so the last check in either group wins.
     */
    private String flag = "";

    @Override
    public int bindLayout() {
        return R.layout.fragmnet_imagepool;
    }

    @Override
    public void initView(View view) {
        rg1 = findById(view, R.id.imgpool_rg1);
        rg2 = findById(view, R.id.imgpool_rg2);
        head_right = findById(view, R.id.head_tv_right);
        cam_ib = findById(view, R.id.imgpool_ib_cam);
        recyclerView = findById(view, R.id.imgpool_recyclerview);
        head_title = findById(view, R.id.head_tv_title);
        left_ib = findById(view, R.id.head_btn_left);
        right_btn = findById(view, R.id.head_btn_right);
        start_Date = findById(view, R.id.imgpool_et_startDate);
        end_Date = findById(view, R.id.imgpool_et_endDate);
        start_Money = findById(view, R.id.imgpool_et_startMoney);
        end_Money = findById(view, R.id.imgpool_et_endMoney);

        head_title.setText("影像池");
        head_right.setText("查询");
        left_ib.setVisibility(View.GONE);
        right_btn.setVisibility(View.GONE);
        head_right.setVisibility(View.VISIBLE);

        List<String> strList = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            strList.add("test");
        }
        // The list is filled with ten identical "test" entries.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        imgPoolAdapter = new ImgPoolAdapter(R.layout.item_imgpool, strList);

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_view, null);
        imgPoolAdapter.addFooterView(footerView);

        recyclerView.setAdapter(imgPoolAdapter);

        start_Date.setOnClickListener(this);
        end_Date.setOnClickListener(this);
        cam_ib.setOnClickListener(this);
        head_right.setOnClickListener(this);
        rg1.setOnCheckedChangeListener(this);
        rg2.setOnCheckedChangeListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        // Both pickers open on the same fixed initial date parsed by DateUtil.getDateForString,
        // whose list is read as year, month, day.
        showDateDialog(DateUtil.getDateForString("2018-08-01"), start_Date);
        showDateDialog(DateUtil.getDateForString("2018-08-01"), end_Date);
        Adapter_Click();
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_right:
                Select();
                break;
            // Opening one picker cancels the other, so at most one is on screen.
            case R.id.imgpool_et_endDate:
                if (null != dateDialog) {
                    dateDialog.cancel();
                }
                dateDialog2.show();
                break;
            case R.id.imgpool_et_startDate:
                if (null != dateDialog2) {
                    dateDialog2.cancel();
                }
                dateDialog.show();
                break;
            case R.id.imgpool_ib_cam:
                // Makes sure the temporary folder exists, then opens the camera with isfrom = 1
                // and that folder as target path under the name "temporary".
                RxFileTool.createOrExistsDir(ToolsConf.temporary);
                Bundle bundle = new Bundle();
                bundle.putInt("isfrom", 1);
                bundle.putString("path", ToolsConf.temporary);
                bundle.putString("name", "temporary");
                startActivity(NewCameraActivity.class, bundle);
                break;
        }
    }

    /**
     * 日期选择器
     */
    private void showDateDialog(final List<Integer> date, final EditText text) {
        //自定义对话框，监听器DatePickerDialog.OnDateSelectedListener()处理选择完成后
        //的日期
        DatePickerDialog.Builder builder = new DatePickerDialog.Builder(getActivity());
        builder.setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int[] dates) {
                // Picking an end date while the start field is empty also writes the same date
                // into the start field. This is display only: t1 is not set here.
                if (text.equals(end_Date) && start_Date.getText().toString().trim().isEmpty()) {
                    start_Date.setText(dates[0] + "年" + (dates[1] > 9 ? dates[1] : "0" + dates[1]) + "月" +
                            (dates[2] > 9 ? dates[2] : "0" + dates[2]) + "日");
                }

                // Month and day are padded to two digits, so month 3 gives "03" and 12 stays "12",
                // matching the yyyy年MM月dd日 pattern the string is parsed with.
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                if (text.equals(start_Date)) {
                    //选择之后的日期
                    t1 = RxTimeTool.string2Milliseconds(dates[0] + "年" + (dates[1] > 9 ? dates[1] : "0" + dates[1]) + "月" +
                            (dates[2] > 9 ? dates[2] : "0" + dates[2]) + "日", format);
                } else {
                    t2 = RxTimeTool.string2Milliseconds(dates[0] + "年" + (dates[1] > 9 ? dates[1] : "0" + dates[1]) + "月" +
                            (dates[2] > 9 ? dates[2] : "0" + dates[2]) + "日", format);
                }

                KLog.i(t1 + "--------------" + t2);
                // Start after end is refused with a toast before the field is updated. The value
                // just picked is already stored in t1 or t2 at that point.
                if (t1 > t2 && t1 > 0 && t2 > 0) {
                    showToast("开始时间不能大于结束时间");
                    return;
                }

                text.setText(dates[0] + "年" + (dates[1] > 9 ? dates[1] : "0" + dates[1]) + "月" + (dates[2] > 9 ? dates[2] : "0" + dates[2]) + "日");

                // After an accepted pick both dialogs are cancelled.
                if (null != dateDialog) {
                    dateDialog.cancel();
                }

                if (null != dateDialog2) {
                    dateDialog2.cancel();
                }
            }

            @Override
            public void onCancel() {
            }


        })
                .setSelectYear(date.get(0) - 1)//默认的日期
                .setSelectMonth(date.get(1) - 1)
                .setSelectDay(date.get(2) - 1);
        //设置可选的最大日期为今天
        builder.setMaxYear(DateUtil.getYear());
        builder.setMaxMonth(DateUtil.getDateForString(DateUtil.getToday()).get(1));
        builder.setMaxDay(DateUtil.getDateForString(DateUtil.getToday()).get(2));
        // The same builder code serves both fields, and the EditText passed in decides which
        // dialog field receives the result.
        if (text.equals(start_Date)) {
            dateDialog = builder.create();
        } else {
            dateDialog2 = builder.create();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids outside the six buttons leave flag unchanged.
        switch (checkedId) {
            case R.id.imgpool_rb1:
                flag = "1";
                break;
            case R.id.imgpool_rb2:
                flag = "2";
                break;
            case R.id.imgpool_rb3:
                flag = "3";
                break;
            case R.id.imgpool_rb4:
                flag = "4";
                break;
            case R.id.imgpool_rb5:
                flag = "5";
                break;
            case R.id.imgpool_rb6:
                flag = "6";
                break;
        }
    }

    private void Adapter_Click() {
        imgPoolAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.item_imgpool_del:
                        //删除集合中的数据
                        imgPoolAdapter.getData().remove(position);
                        //刷新数据
                        imgPoolAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
    }

    /**
     * 查询接口
     */
    private void Select() {
        String startAmount = start_Money.getText().toString().trim();
        String endAmount = end_Money.getText().toString().trim();
        // An amount field may be left empty. Any text in it must pass MoneyisStrTools.isNumber,
        // otherwise a toast is shown and the checks stop.
        if (!startAmount.isEmpty()) {
            if (!MoneyisStrTools.isNumber(startAmount)) {
                showToast(getString(R.string.srt_ocrtv7err));
                return;
            }
        }
        if (!endAmount.isEmpty()) {
            if (!MoneyisStrTools.isNumber(endAmount)) {
                showToast(getString(R.string.srt_ocrtv7err));
                return;
            }
        }
    }
}
