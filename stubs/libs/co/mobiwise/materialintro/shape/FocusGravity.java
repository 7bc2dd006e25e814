// Stand-in for MaterialIntroView (co.mobiwise.materialintro.shape): where on the target the focus circle sits; CENTER = its middle.
package co.mobiwise.materialintro.shape;

public enum FocusGravity {
    CENTER
}
