/*
 * Immutable pair of a selected file path and the raw recognition response for it. The response can
 * be an error body, as MediaStoreActivity forwards it unparsed.
 */
package com.nornenix.photograph.gxyxy.fileselector;

/**
 * 文件选择器选中的文件：文件路径及其识别结果（服务端 OCR 返回的 JSON）
 */
public class FileInfo {
    private String filePath;
    private String ocrinfo;

    public FileInfo(String filePath, String ocrinfo) {
        this.filePath = filePath;
        this.ocrinfo = ocrinfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getOcrinfo() {
        return ocrinfo;
    }
}
