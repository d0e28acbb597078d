/*
 * Supplies adapters for objects, reusing one already registered through AdapterUtils or else
 * creating one with StandaloneCoreUtils and registering it. The constructor reads every definition
 * resource visible to this class's loader at a fixed META-INF path. Each resource is parsed with
 * one shared DocumentBuilder, and a StandaloneObjectFactory is built for each "objectFactory"
 * element found at any depth. The collected factories are exposed through getObjectFactories.
 */
package com.valmeto.imf.semanticframework.semantic.standalone.impl;

import com.valmeto.imf.semanticframework.core.factory.ObjectFactory;
import com.valmeto.imf.semanticframework.metadata.utils.AdapterUtils;
import com.valmeto.imf.semanticframework.metadata.utils.SemanticAdapterProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class StandaloneSemanticAdapterProvider extends SemanticAdapterProvider {
	private static final String DEFINITION_XML_FILE_PATH = "META-INF/services/com.valmeto.imf.semanticframework.semantic.standalone.definitions";
	private static final String OBJECT_FACTORY_XML_ELEMENT_NAME = "objectFactory";
	
	/**
	 * Stays null until some definition file yields at least one factory, so getObjectFactories
	 * returns null when none were found.
	 */
	private List<ObjectFactory> objectFactoryElements;
	// Reused across definition files to avoid recreating the document builder for each one.
	private DocumentBuilder documentBuilder; 
	
	public StandaloneSemanticAdapterProvider() {
		loadObjectFactories();
	}
	
	@Override
	public <T> T getAdapter(Object object, Class<T> clazz) {
	    // Registered adapters are searched first, and the first instance of clazz is returned
	    // without creating anything.
	    Collection<Object> adaptors = AdapterUtils.getAllAdapters(object);
		if (adaptors != null) {
			for (Object adaptor : adaptors) {
				if (isInstanceOf(adaptor, clazz)) {
					return (T) adaptor;
				}
			}
		}
		// A new adapter is registered even when it is not an instance of clazz; then null is
		// returned, but the adapter stays attached to the object.
		Object adaptor = createAdaptor(object, clazz);
		if (adaptor != null) {
			AdapterUtils.addAdapter(object, adaptor);
			return isInstanceOf(adaptor, clazz) == true ? (T)adaptor : null;
		}
		return null;
	}
	
	private static Object createAdaptor(Object object, Class<?> clazz) {
		return StandaloneCoreUtils.createAdapter(object, clazz, null);
	}

	
	private static boolean isInstanceOf(Object obj, Class<?> clazz) {
		return clazz.isInstance(obj);
	}

	public List<ObjectFactory> getObjectFactories() {
		return objectFactoryElements;
	}
	
	private void loadObjectFactories() {
		Enumeration<URL> urls;
		try {
			// getResources lists every match on the loader's classpath, so definitions from
			// several archives are merged in the order the loader returns them.
			urls = getClass().getClassLoader().getResources(DEFINITION_XML_FILE_PATH);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				addAdapters(url);
			}
		} catch (IOException e1) {
			// Something is drastically wrong if we got here.
			throw new RuntimeException(e1);
		}
	}

	private boolean addAdapters(URL url) {
		List<StandaloneObjectFactory> objectFactoriesInURL = new ArrayList<StandaloneObjectFactory>();
		InputStream in = null;
		try {
			in = url.openStream();
			// An IO or parse failure in any file aborts construction with a RuntimeException, and
			// a parser setup failure is raised as an Error.
			DocumentBuilder documentBuilder = getDocumentBuilder();
			if (documentBuilder != null) {
				Document doc = documentBuilder.parse(in);
				findObjectFactoryUnderParentNode(objectFactoriesInURL, doc.getChildNodes());
			}
		}
		catch (IOException e1) {
			// Something is drastically wrong if we got here.
			throw new RuntimeException(e1);
		}
		catch (SAXException e1) {
			// Something is drastically wrong if we got here.
			throw new RuntimeException(e1);
		}
		catch (ParserConfigurationException e1) {
			// Something is drastically wrong if we got here.
			throw new Error(e1);
		}
		
		finally {
			try {
				if (in != null)
				    in.close();
			}
			catch (IOException e) {
				// If we have an error on close then there's no recourse;
			}
		}
		// Factories from a file are added only after it parsed without error, and the stream has
		// already been closed in the finally block.
		boolean adaptersAdded =  objectFactoriesInURL.size() > 0;
		if (adaptersAdded) {
			if (objectFactoryElements == null) {
				objectFactoryElements = new ArrayList<ObjectFactory>();
			}
			objectFactoryElements.addAll(objectFactoriesInURL);
		}		
		return adaptersAdded;
	}

	private void findObjectFactoryUnderParentNode(List<StandaloneObjectFactory> results, NodeList childNodes) {
		int length = childNodes.getLength();
	    for (int i = 0; i < length; i++) {
	    	Node node = childNodes.item(i);
	        String nodeName =node.getNodeName();
	        // An objectFactory element is passed whole to StandaloneObjectFactory and not searched
	        // further; any other element is descended into.
	        if (OBJECT_FACTORY_XML_ELEMENT_NAME.equals(nodeName)) {
	        	results.add(StandaloneObjectFactory.createObjectFactoryElement(node));
	        }
	        else if (node.getNodeType() == Node.ELEMENT_NODE) {
	        	findObjectFactoryUnderParentNode(results, node.getChildNodes());
	        }
	    }
	}
	
	private static DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The definition files need no external entities or DTDs.
		try {
			// If setFeature rejects one feature, the remaining calls in this block are skipped and
			// the factory is still returned.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			// The parser does not support these features.
		}
		factory.setXIncludeAware(false);
		return factory;
	}
	
	private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		// Created once and reset for each later file; a builder that does not support reset is
		// replaced by a fresh one with the same factory settings.
		if (documentBuilder == null) {
			documentBuilder =   createDocumentBuilderFactory().newDocumentBuilder();
		}
		else {
			try {
				documentBuilder.reset();
			}
			catch (UnsupportedOperationException e) {
				// If reset is invalid for the DocumentBuilder just recreate the document builder.
				documentBuilder = createDocumentBuilderFactory().newDocumentBuilder();				
			}
		}
		return documentBuilder;
	}
}
