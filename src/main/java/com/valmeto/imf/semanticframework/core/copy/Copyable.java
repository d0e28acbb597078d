package com.valmeto.imf.semanticframework.core.copy;

/**
 * Implemented by objects that take part in copy and replace, each call receiving a CopyContext.
 */
public interface Copyable {

    /**
     * @param object
     * @param copyContext
     */
    public void copyObject(Object object, CopyContext copyContext);

    /**
     * @param object
     * @param copyContext
     */
    public void replaceObject(Object object, CopyContext copyContext);

}
