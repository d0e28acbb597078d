/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

/**
 * Kind of a model class: first class objects stand on their own, second class objects live
 * inside another object.
 */
public enum IClassKind {
    FIRST_CLASS,
    SECOND_CLASS
}
