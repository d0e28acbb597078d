package com.valmeto.imf.semanticframework.core.copy;

/**
 * Context handed to {@link Copyable} objects while they are copied or replaced.
 */
public class CopyContext {

}
