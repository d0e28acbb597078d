/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Entry point of the runtime: meta classes of objects and the object info of each object.
 */
public final class IMFRuntime {

    private static final IMFRuntime INSTANCE = new IMFRuntime();

    /** One info per object identity, made on first ask and kept. */
    private final Map<Object, IObjectInfo> objectInfos = new IdentityHashMap<Object, IObjectInfo>();

    public static IMFRuntime getInstance() {
        return INSTANCE;
    }

    /**
     * @return the meta class held in the public static ICLASS field of the object's class; null
     *         for an object that is not modelled.
     */
    public IClass getIClass(Object object) {
        try {
            return (IClass) object.getClass().getField("ICLASS").get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isModeledObject(Object object) {
        return getIClass(object) != null;
    }

    public synchronized IObjectInfo getIObjectInfo(Object object) {
        IObjectInfo objectInfo = objectInfos.get(object);
        if (objectInfo == null) {
            objectInfo = new IObjectInfo(object);
            objectInfos.put(object, objectInfo);
        }
        return objectInfo;
    }

    /**
     * Gives the object a new random identity.
     */
    public IIdentity assignUUID(Object object) {
        IIdentity identity = new IIdentity(UUID.randomUUID());
        getIObjectInfo(object).setIdentity(identity);
        return identity;
    }

    public String identityToString(IIdentity identity) {
        return identity.uuid.toString();
    }
}
