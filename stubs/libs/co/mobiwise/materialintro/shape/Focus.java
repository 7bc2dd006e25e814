// Stand-in for MaterialIntroView (co.mobiwise.materialintro.shape): how large the focus circle is; MINIMUM = the target's smaller side.
package co.mobiwise.materialintro.shape;

public enum Focus {
    MINIMUM
}
