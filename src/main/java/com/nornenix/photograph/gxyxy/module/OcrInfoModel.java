package com.nornenix.photograph.gxyxy.module;

import java.io.Serializable;

/**
 * 识别模板（getOcrTemplate.do 的 template.results），以列表存入 SpUtil "template"；其字段无处读取
 */
public class OcrInfoModel implements Serializable {
}
