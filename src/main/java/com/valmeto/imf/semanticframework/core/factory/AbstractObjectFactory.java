/*
 * Empty interface that declares no methods and places no requirement on the types that implement
 * it.
 */
package com.valmeto.imf.semanticframework.core.factory;

public interface AbstractObjectFactory {
}
