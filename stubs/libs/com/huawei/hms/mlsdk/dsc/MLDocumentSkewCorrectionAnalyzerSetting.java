// Stand-in for HMS ML Kit's MLDocumentSkewCorrectionAnalyzerSetting: the analyzer has no settings here
package com.huawei.hms.mlsdk.dsc;

public class MLDocumentSkewCorrectionAnalyzerSetting {

    private MLDocumentSkewCorrectionAnalyzerSetting() {
    }

    public static class Factory {
        public MLDocumentSkewCorrectionAnalyzerSetting create() {
            return new MLDocumentSkewCorrectionAnalyzerSetting();
        }
    }
}
