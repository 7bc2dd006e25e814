/*
 * Builds a date dialog entirely in code. The Builder collects a listener, a default date and a
 * latest allowed date; create() wires three NumberPickers, one shared listener that re-caps the
 * month and day columns whenever the year or month changes, and two buttons. The sure button
 * reports the three picker values. The cancel button and the back key both pass through
 * Dialog.cancel() into a single OnCancelListener that forwards onCancel.
 */
package com.nornenix.photograph.gxyxy.view.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.nornenix.photograph.R;

import java.util.Calendar;

/**
 * 年、月、日三列滚动选择的日期对话框，不能选到最大日期之后
 * 点确定回调选中的日期，对话框由调用方关闭；取消（按钮或返回键）回调 onCancel
 */
public class DatePickerDialog extends Dialog {
    /**
     * The lowest value of the year column.
     */
    private static final int MIN_YEAR = 1900;

    /**
     * Private, so dialogs are made only through Builder.create().
     */
    private DatePickerDialog(Context context) {
        super(context);
    }

    public interface OnDateSelectedListener {
        //dates: [年, 月, 日]，月、日从 1 起
        void onDateSelected(int[] dates);

        void onCancel();
    }

    public static class Builder {
        private final Context context;
        private OnDateSelectedListener listener;
        //默认选中的日期，均为实际值减一
        private int selectYear, selectMonth, selectDay;
        //可选的最大日期
        private int maxYear, maxMonth, maxDay;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnDateSelectedListener(OnDateSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Takes the year minus one; for example, pass 2023 to preselect 2024. create() adds the
         * one back. setSelectMonth and setSelectDay work the same way.
         */
        public Builder setSelectYear(int selectYear) {
            this.selectYear = selectYear;
            return this;
        }

        public Builder setSelectMonth(int selectMonth) {
            this.selectMonth = selectMonth;
            return this;
        }

        public Builder setSelectDay(int selectDay) {
            this.selectDay = selectDay;
            return this;
        }

        /**
         * Unlike the select values, the max values are actual calendar values. maxYear is the top
         * of the year column directly, and maxMonth and maxDay are compared with the 1-based month
         * and day columns; for example, setMaxMonth(6) means June.
         */
        public Builder setMaxYear(int maxYear) {
            this.maxYear = maxYear;
            return this;
        }

        public Builder setMaxMonth(int maxMonth) {
            this.maxMonth = maxMonth;
            return this;
        }

        public Builder setMaxDay(int maxDay) {
            this.maxDay = maxDay;
            return this;
        }

        public DatePickerDialog create() {
            final DatePickerDialog dialog = new DatePickerDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final NumberPicker year = new NumberPicker(context);
            final NumberPicker month = new NumberPicker(context);
            final NumberPicker day = new NumberPicker(context);
            year.setMinValue(MIN_YEAR);
            year.setMaxValue(maxYear);
            // Undoes the minus-one offset of the select values.
            year.setValue(selectYear + 1);
            month.setMinValue(1);
            day.setMinValue(1);
            // Shared by the year and month columns. Lowering a NumberPicker's max also clamps its
            // current value, so a selected day past the new cap moves down to it.
            final NumberPicker.OnValueChangeListener limit = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    //最大年份只能选到最大月份，最大年月只能选到最大日
                    month.setMaxValue(year.getValue() == maxYear ? maxMonth : 12);
                    Calendar calendar = Calendar.getInstance();
                    // Calendar months count from 0, hence the minus one. Setting day 1 stops the
                    // date from rolling into the next month before the length is read; for
                    // example, day 31 in February would roll over.
                    calendar.set(year.getValue(), month.getValue() - 1, 1);
                    int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // Example: with maxYear 2024, maxMonth 6 and maxDay 15, the date 2024/6 gives
                    // min(30, 15) = 15, while 2023/2 gives 28.
                    day.setMaxValue(year.getValue() == maxYear && month.getValue() == maxMonth ? Math.min(days, maxDay) : days);
                }
            };
            // The widest ranges are set before the default values so those values are not clamped
            // by caps that are not yet known. The real caps are applied just after.
            month.setMaxValue(12);
            month.setValue(selectMonth + 1);
            day.setMaxValue(31);
            day.setValue(selectDay + 1);
            // Called by hand once so the default date gets its caps; the listeners below run only
            // when the user changes a value.
            limit.onValueChange(year, 0, 0);
            year.setOnValueChangedListener(limit);
            // The day column has no listener because the day does not affect any cap.
            month.setOnValueChangedListener(limit);

            LinearLayout pickers = new LinearLayout(context);
            pickers.setGravity(Gravity.CENTER);
            addColumn(pickers, year, "年");
            addColumn(pickers, month, "月");
            addColumn(pickers, day, "日");

            Button cancel = new Button(context);
            cancel.setText(context.getString(R.string.str_cancel));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This goes through the OnCancelListener set below, the same path as the back
                    // key.
                    dialog.cancel();
                }
            });
            Button sure = new Button(context);
            sure.setText(context.getString(R.string.str_sure));
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // These are the pickers' own values, all 1-based, for example {2024, 6,
                        // 15}. This click does not close the dialog.
                        listener.onDateSelected(new int[]{year.getValue(), month.getValue(), day.getValue()});
                    }
                }
            });
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            buttons.addView(cancel);
            buttons.addView(sure);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(pickers);
            root.addView(buttons);
            dialog.setContentView(root);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
            return dialog;
        }

        /**
         * Adds the picker and then its unit label, so the default horizontal LinearLayout shows
         * the unit to the right of its column.
         */
        private void addColumn(LinearLayout parent, NumberPicker picker, String unit) {
            TextView label = new TextView(context);
            label.setText(unit);
            parent.addView(picker);
            parent.addView(label);
        }
    }
}
