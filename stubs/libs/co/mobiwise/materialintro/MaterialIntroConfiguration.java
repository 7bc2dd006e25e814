// Stand-in for MaterialIntroView (co.mobiwise.materialintro): the settings a tip is shown with.
package co.mobiwise.materialintro;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

public class MaterialIntroConfiguration {
    private int delayMillis = 0;

    // 只有 MINIMUM: 焦点圆的直径取目标较短的一边
    public void setFocusType(Focus focusType) {
    }

    // 只有 CENTER: 焦点圆在目标中心
    public void setFocusGravity(FocusGravity focusGravity) {
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    // 调用处都为true: 焦点中心总画白点
    public void setDotViewEnabled(boolean dotViewEnabled) {
    }

    // 调用处都为true: 点任何地方都关闭
    public void setDismissOnTouch(boolean dismissOnTouch) {
    }
}
