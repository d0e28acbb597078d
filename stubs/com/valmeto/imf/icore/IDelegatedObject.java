/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

/**
 * An object that stands for another one, its delegatee.
 */
public interface IDelegatedObject {

    <T> T getDelegatee();
}
