/*
 * Hands out one lazily created StandaloneSemanticAdapterProvider whenever getAdapter is asked for
 * SemanticAdapterProvider or that concrete class, and returns null for any other requested type.
 */
package com.valmeto.imf.semanticframework.semantic.standalone;

import com.valmeto.imf.semanticframework.metadata.core.ProviderManager;
import com.valmeto.imf.semanticframework.metadata.utils.SemanticAdapterProvider;
import com.valmeto.imf.semanticframework.semantic.standalone.impl.StandaloneSemanticAdapterProvider;

/**
 * Contains the standalone implementation of the ProviderManager class which creates Semantic Adapter related Providers.
 *  See {@link ProviderManager} abstract class.
 */
public final class StandaloneProviderManager extends ProviderManager
{
    /**
     * Stays null until the first matching request, then is reused for every later one; reads and
     * writes happen under this instance's monitor.
     */
    private SemanticAdapterProvider semanticAdapterProvider = null;

    /*
     * (non-Javadoc)
     * @see com.valmeto.imf.semanticframework.metadata.core.ProviderManager#getAdapter(java.lang.Class)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> T getAdapter(Class adapter)
    {
        if (SemanticAdapterProvider.class == adapter ||
            StandaloneSemanticAdapterProvider.class == adapter)
        {
            // Locking on this makes the null check and the creation one step, so concurrent
            // callers all get the same provider rather than two.
            synchronized(this)
            {
                if (this.semanticAdapterProvider == null)
                {
                    this.semanticAdapterProvider = new StandaloneSemanticAdapterProvider();
                }
                
                return (T)this.semanticAdapterProvider;
            }
        }
        else
        {
            return null;
        }
    }

}
