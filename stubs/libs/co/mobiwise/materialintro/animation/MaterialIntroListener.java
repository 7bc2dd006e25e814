// Stand-in for MaterialIntroView (co.mobiwise.materialintro.animation): told the usage id of a tip when it is dismissed.
package co.mobiwise.materialintro.animation;

public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
