package com.valmeto.imf.semanticframework.metadata.core;

import com.valmeto.imf.semanticframework.semantic.standalone.StandaloneProviderManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;

/**
 * Definition manager for metadata.
 */
public abstract class ProviderManager {
	
	/* Static initialization block for setting up the meta information manager. */
	static {
		
		/* Check whether the definition manager is set in the Java services
		 * directory in the META-INF directory. */
		loadDefinitionManagerInMetaInf();
		
		/* Check if the definition manager is set. If not, then fall back to
		   the standalone definition manager. */
		if(getProviderManager() == null){
			// Runs after the META-INF lookup, so a provider listed there wins over the standalone
			// one. The definitionManager field below must keep no initializer: this block runs
			// first in textual order, and "= null" there would erase what it set.
			setProviderManager(new StandaloneProviderManager());
		}
	}
	
    /** Path to META-INF file defining the adapter provider. */
    private static final String PROVIDER_MANAGER_FILE_PATH = "META-INF/services/com.valmeto.imf.ProviderManager";
    private static final String COMMENT_PREFIX = "#";

	/** Singleton instance of the definition manager implementation. */
	private static ProviderManager definitionManager;
	
	/**
	 * Returns the singleton instance of definition manager.
	 * @return The singleton instance of definition manager.
	 */
	public static ProviderManager getProviderManager() {
		return definitionManager;
	}




	/**
	 * Sets the definition manager.
	 * @param definitionManager Definition manager.
	 */
	public static void setProviderManager(ProviderManager definitionManager) {
		ProviderManager.definitionManager = definitionManager;
	}



    /**
     * Loades the definition manager that was defined in
     * META-INF/services/com.valmeto.imf.ProviderManager files.
     * 
     */
    private static void loadDefinitionManagerInMetaInf() {
        try {
            // Searches the system class loader's resources. Matching files are tried in order
            // until one yields a provider.
            Enumeration<URL> urls = ClassLoader.getSystemResources(PROVIDER_MANAGER_FILE_PATH);
            while (urls.hasMoreElements() && getProviderManager() == null) {
	            ProviderManager adapterProvider = parseAdapterProviderURL(urls.nextElement());
	            if (adapterProvider != null) {
	                setProviderManager(adapterProvider);
	            }
            }

        } catch (IOException e) {
            //do nothing
        }
    }

	/**
	 * Returns the adapter for the requested class.
	 * @param requestedClass Adapter class.
	 * @return The adapter for the requested class.
	 */
	public abstract <T> T getAdapter(Class requestedClass);

    /**
     * Parse the adapter provider URL and get the service to be registered.
     * 
     * @param adapterProviderURL URL to the file where the adapter provider
     *        class is specified.
     * @return  Instance of the provider manager; null if none could be created.
     */
    private static ProviderManager parseAdapterProviderURL(URL adapterProviderURL) {
        
        InputStream in = null;
        
        try {
            in = adapterProviderURL.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line = null;
            
            while ((line = br.readLine()) != null) {
                // Blank lines and lines starting with "#" are skipped, and the first other trimmed
                // line is tried. If it fails to load or instantiate, this file yields null and is
                // not read further.
                line = line.trim();
                
                if (line.length() > 0 && !line.startsWith(COMMENT_PREFIX)) {
                    Class<ProviderManager> adapterProviderClass = (Class<ProviderManager>) Class.forName(line);
                    // The named class needs an accessible no-argument constructor.
                    return adapterProviderClass.newInstance();
                }
            }
            
        } catch (Exception e) {
            // ignored; no provider manager from this URL
        } finally {
            if (in != null) {
                try {in.close();} catch (IOException ignore) {}
            }
        }

        return null;
    }
    
}
