/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

/**
 * An enumeration type of the model.
 */
public class IEnumeration extends IType {

    public IEnumeration(Class<? extends Enum<?>> javaClass) {
        super(javaClass);
    }
}
