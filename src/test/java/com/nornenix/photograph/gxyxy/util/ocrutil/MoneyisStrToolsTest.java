package com.nornenix.photograph.gxyxy.util.ocrutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * 金额判断：OcrActivity/OcrTrainActivity 保存时先用 isNumber 判断，通过的再交给 BigDecimal 计算
 */
public class MoneyisStrToolsTest {

    @Test
    public void acceptedAmountsAreWhatTheSaveRulesCanCompute() {
        for (String s : new String[]{"0", "0.5", "113.00", "1234567.8", "-100.00", "12."}) {
            assertTrue(s, MoneyisStrTools.isNumber(s));
            new BigDecimal(s);
        }
        // 红字发票的负数金额：保存规则比较的是绝对值
        assertEquals(new BigDecimal("100.00"), new BigDecimal("-100.00").abs());
    }

    @Test
    public void malformedAmountsAreRejected() {
        for (String s : new String[]{"", "abc", "0123", "00.5", "12.345", "1,000.00", "1.2.3", "-", ".5", "￥12.00", " 12"}) {
            assertFalse(s, MoneyisStrTools.isNumber(s));
        }
    }

    @Test
    public void ocrMoneyFilterStripsLeadingZerosOnlyFromNonAmounts() {
        assertEquals("123.50", ShowTxt.StringMoneyFilter("0123.50"));
        assertEquals("0.50", ShowTxt.StringMoneyFilter("0.50"));
        assertEquals("113.00", ShowTxt.StringMoneyFilter("￥113.00"));
    }
}
