/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the runtime keeps of one object: property values, flags, ids, container and extensions.
 */
public class IObjectInfo {

    private final Object object;
    private final Map<IProperty, Object> values = new HashMap<IProperty, Object>();
    private final BitSet bitFlags = new BitSet();
    private final List<Object> extensions = new ArrayList<Object>(2);
    private long transientId;
    private IIdentity identity;
    private Object container;

    IObjectInfo(Object object) {
        this.object = object;
    }

    /**
     * @return the value of the property; a collection that was never set reads as an empty list.
     */
    public Object get(IProperty property) {
        Object value = values.get(property);
        if (value == null && property.isCollection()) {
            value = new ArrayList<Object>();
            values.put(property, value);
        }
        return value;
    }

    /**
     * Sets the value. For a containment property this object becomes the container of the value,
     * or of each element of a list value.
     */
    public void set(IProperty property, Object value) {
        values.put(property, value);
        if (property.isContainment() && value != null) {
            List<?> children = value instanceof List ? (List<?>) value : Collections.singletonList(value);
            for (Object child : children) {
                IMFRuntime.getInstance().getIObjectInfo(child).container = object;
            }
        }
    }

    /**
     * @return true for a non-empty collection value, or any single value.
     */
    public boolean hasItems(IProperty property) {
        Object value = values.get(property);
        return value instanceof Collection ? !((Collection<?>) value).isEmpty() : value != null;
    }

    public IClass getIClass() {
        return IMFRuntime.getInstance().getIClass(object);
    }

    public boolean getBitFlag(int bit) {
        return bitFlags.get(bit);
    }

    public void setBitFlag(int bit, boolean value) {
        bitFlags.set(bit, value);
    }

    public long getTransientId() {
        return transientId;
    }

    public void setTransientId(long transientId) {
        this.transientId = transientId;
    }

    public IIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(IIdentity identity) {
        this.identity = identity;
    }

    public Object getContainer() {
        return container;
    }

    /**
     * @return false, keeping one copy, when the extension is already there.
     */
    public boolean addObjectExtension(Object extension) {
        return !extensions.contains(extension) && extensions.add(extension);
    }

    public boolean removeObjectExtension(Object extension) {
        return extensions.remove(extension);
    }

    public Collection<Object> getAllObjectExtensions() {
        return Collections.unmodifiableList(extensions);
    }

    /**
     * @return the first extension of that class; null if there is none.
     */
    public Object getObjectExtension(Class<?> extensionClass) {
        for (Object extension : extensions) {
            if (extensionClass.isInstance(extension)) {
                return extension;
            }
        }
        return null;
    }
}
