package com.valmeto.imf.semanticframework.metadata.utils;

import com.valmeto.imf.icore.IDelegatedObject;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.IObjectInfo;
import com.valmeto.imf.semanticframework.metadata.core.ProviderManager;
import com.valmeto.semantic.adapter.AdapterUtilsDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Runtime extension management service providing runtime extension capabilities to
 * objects.
 */
public final class AdapterUtils {

	/** Default AdapterUtilsDelegate, used when no other delegate answers */
	private static AdapterUtilsDelegate nonOsgiDelegate;
	/** AdapterUtilsDelegate found through the ServiceLoader, if any */
	private static AdapterUtilsDelegate osgiDelegate;
	
	/** Choose AdapterUtilsDelegate implementation based on context */
	public static void initailizeAdapaterUtilsDelegate() {
		// Once the fallback delegate exists, repeat calls do nothing.
		if (nonOsgiDelegate != null)
			return;
		
		nonOsgiDelegate = new AdapterUtilsDelegate() {
			
			@Override
			public boolean addAdapter(Object object, Object adapted) {
				// Extensions are stored on the info of ObjectUtils.getDelegateObject(object).
				// removeAdapter and getAllAdapters use the same lookup, so all three see one
				// extension set.
				IObjectInfo objectInfo = IMFRuntime.getInstance().getIObjectInfo(ObjectUtils.getDelegateObject(object));
				return objectInfo.addObjectExtension(adapted);
			}

			@SuppressWarnings("unchecked")
			@Override
			public <T> T getAdaptee(Object object) {
				// Unwraps one level of IDelegatedObject. Any other object is its own adaptee.
				if (object instanceof IDelegatedObject) {
					return (T) ((IDelegatedObject)object).getDelegatee();
				} else {
					return (T) object;
				}
			}

			@Override
			public <T> T getAdapter(Object object, Class<T> requestedClass) {
				return getSemanticAdapterProvider().getAdapter(object, requestedClass);
			}
				
		};
		
		// A delegate registered for ServiceLoader is consulted before the fallback. With none
		// registered, only the fallback answers.
		Iterator<AdapterUtilsDelegate> delegates = ServiceLoader.load(AdapterUtilsDelegate.class, AdapterUtils.class.getClassLoader()).iterator();
		if (delegates != null && delegates.hasNext()) {
			osgiDelegate = delegates.next();
			
			// A second registration is rejected. Thrown during class initialization, this leaves
			// AdapterUtils unusable.
			if (delegates.hasNext())
				throw new AssertionError("Should only have one AdapterUtilsDelegate.");
		}
		
	}
	
	static {
		initailizeAdapaterUtilsDelegate();
	}

	/**
	 * Do not instantiate.
	 */
	private AdapterUtils() {
	}

	/**
	 * Returns an adapter for given object of the class.
	 * 
	 * @param object
	 *            Adapted object.
	 * @param requestedClass
	 *            Adapter class.
	 * @return An adapter for given object of the class. {@code null} when the
	 *         adapter is not available.
	 */
	public static synchronized <T> T getAdapter(Object object, Class<T> requestedClass) {
		
		// The registered delegate is asked first. A null answer falls through to the
		// provider-manager lookup.
		if (osgiDelegate != null) {
			T adapter = osgiDelegate.getAdapter(object, requestedClass);
			if (adapter != null)
				return adapter;
		}
		
		return nonOsgiDelegate.getAdapter(object, requestedClass);
	}

	/**
	 * Attaches the adapter to the adapted object.
	 * 
	 * @param object
	 *            Adapted object.
	 * @param adapted
	 *            Adapter.
	 * @return {@code true} when the extension was successfully attached;
	 *         {@code false} otherwise.
	 */
	public static boolean addAdapter(Object object, Object adapted) {
		
		// There is no fallback here. When a registered delegate exists, its result is final, even
		// false.
		return osgiDelegate != null ? osgiDelegate.addAdapter(object, adapted) 
				: nonOsgiDelegate.addAdapter(object, adapted);
		
	}
	
	public static boolean removeAdapter(Object object, Object adapted) {
		// Always goes straight to the object's extension info, bypassing both delegates.
		IObjectInfo objectInfo = IMFRuntime.getInstance().getIObjectInfo(ObjectUtils.getDelegateObject(object));
		return objectInfo.removeObjectExtension(adapted);
	}

	/**
	 * Returns all available adapters for the given object.
	 * 
	 * @param object
	 *            Adapted object.
	 * @return All available adapters for the given object.
	 */
	public static Collection<Object> getAllAdapters(Object object) {
		IObjectInfo objectInfo = IMFRuntime.getInstance().getIObjectInfo(ObjectUtils.getDelegateObject(object));
		return objectInfo.getAllObjectExtensions();
	}

	/**
	 * Gets all supported adapters of given class for the adapted object.
	 * 
	 * @param object
	 *            Adapted object.
	 * @param requestedClass
	 *            Stipulated type of matched adaptors.
	 * @return All supported adapters of given class for the adapted object.
	 */
	public static <T> List<Object> getAllAdapters(Object object, Class<T> requestedClass) {
		Collection<Object> adaptors = getAllAdapters(object);

		// Each call fills its own list and returns an unmodifiable view of it.
		List<Object> matchedAdaptors = new ArrayList<Object>(4);
		if (adaptors != null) {
			for (Object adaptor : adaptors) {
				if (isInstanceOf(adaptor, requestedClass))
					matchedAdaptors.add(adaptor);
			}
		}

		return Collections.unmodifiableList(matchedAdaptors);
	}

	/**
	 * Gets the adaptee of the adapted object.
	 * 
	 * @param object
	 *            Object.
	 * @return Adaptee of the given object.
	 */
	public static <T> T getAdaptee(Object object) {
		if (osgiDelegate != null) {
			T adaptee = osgiDelegate.getAdaptee(object);
			if (adaptee != null)
				return adaptee;
		}
		
		return nonOsgiDelegate.<T>getAdaptee(object);
	}

	/**
	 * Returns the semantic adapter provider from the provider manager.
	 * 
	 * @return The semantic adapter provider from the provider manager.
	 */
	private static SemanticAdapterProvider getSemanticAdapterProvider() {
		// ProviderManager's static setup always installs a provider, falling back to the
		// standalone one, so this is non-null unless setProviderManager(null) was called.
		return ProviderManager.getProviderManager().getAdapter(SemanticAdapterProvider.class);
	}

	/**
	 * Tests if the given object is an instance of the class.
	 * 
	 * @param obj
	 *            Instance of some class.
	 * @param clazz
	 *            Some class.
	 * @return {@code true} when the given object is an instance of the class;
	 *         {@code false} otherwise.
	 */
	private static boolean isInstanceOf(Object obj, Class<?> clazz) {
		return clazz.isInstance(obj);
	}

}
