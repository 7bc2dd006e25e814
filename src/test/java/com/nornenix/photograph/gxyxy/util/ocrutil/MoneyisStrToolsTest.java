/*
 * Checks three readings through ShowTxt.StringMoneyFilter: 0123.50 loses its leading zero, 0.50
 * keeps the zero before the point, and ￥113.00 loses the currency sign.
 */
package com.nornenix.photograph.gxyxy.util.ocrutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 识别出的金额：ShowTxt.StringMoneyFilter 去掉符号，不是金额时去掉前导零（用 MoneyisStrTools.isNumber 判断）
 */
public class MoneyisStrToolsTest {

    @Test
    public void ocrMoneyFilterStripsLeadingZerosOnlyFromNonAmounts() {
        assertEquals("123.50", ShowTxt.StringMoneyFilter("0123.50"));
        assertEquals("0.50", ShowTxt.StringMoneyFilter("0.50"));
        assertEquals("113.00", ShowTxt.StringMoneyFilter("￥113.00"));
    }
}
