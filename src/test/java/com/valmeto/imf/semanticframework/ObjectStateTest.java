/*
 * Checks the ObjectUtils status flags (new, dirty, deleted, pending update, zombie, propagated and
 * synchronized), their cascade setters, and the states derived from them. It also covers names,
 * object ids and identities. Flag changes are reported to a listener set through a static setter;
 * this class's listener appends each report to told, and the @After method clears it. Tests assert
 * both on what was told and on the flags read back.
 */
package com.valmeto.imf.semanticframework;

import static com.valmeto.imf.semanticframework.testmodel.Model.device;
import static com.valmeto.imf.semanticframework.testmodel.Model.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valmeto.imf.semanticframework.metadata.utils.AdapterUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils.ObjectStatusChangeListener;
import com.valmeto.imf.semanticframework.testmodel.Model.Device;
import com.valmeto.imf.semanticframework.testmodel.Model.Pin;
import com.valmeto.imf.semanticframework.testmodel.Model.Port;
import com.valmeto.imf.semanticframework.testmodel.Model.PortKind;
import com.valmeto.imf.semanticframework.testmodel.Model.Rack;
import com.valmeto.semantic.core.SemanticObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ObjectStateTest {

    /** Records each call as "flag class old->new". */
    private final List<String> told = new ArrayList<String>();

    /**
     * Each callback forwards to tell with its own label, so the order of told follows the order of
     * the reports.
     */
    private final ObjectStatusChangeListener listener = new ObjectStatusChangeListener() {
        void tell(String flag, Object object, boolean oldValue, boolean newValue) {
            told.add(flag + " " + object.getClass().getSimpleName() + " " + oldValue + "->" + newValue);
        }
        public void onNewStatusChange(Object o, boolean oldValue, boolean newValue) { tell("new", o, oldValue, newValue); }
        public void onDirtyStatusChange(Object o, boolean oldValue, boolean newValue) { tell("dirty", o, oldValue, newValue); }
        public void onDeleteStatusChange(Object o, boolean oldValue, boolean newValue) { tell("deleted", o, oldValue, newValue); }
        public void onPendingUpdateStatusChange(Object o, boolean oldValue, boolean newValue) { tell("pending", o, oldValue, newValue); }
        public void onZombieStatusChange(Object o, boolean oldValue, boolean newValue) { tell("zombie", o, oldValue, newValue); }
        public void onPropagatedStatusChange(Object o, boolean oldValue, boolean newValue) { tell("propagated", o, oldValue, newValue); }
        public void onSynchronizedStatusChange(Object o, boolean oldValue, boolean newValue) { tell("synchronized", o, oldValue, newValue); }
    };

    @After
    public void removeListener() {
        // The listener is held statically by ObjectUtils; resetting it to null keeps a later test
        // from writing into this instance's list.
        ObjectUtils.setObjectStatusChangeListener(null);
    }

    @Test
    public void flagsTellTheListenerOfRealChangesOnly() {
        Device device = device("Dev");
        // The listener is set only after the device is built, so nothing done during construction
        // is recorded.
        ObjectUtils.setObjectStatusChangeListener(listener);
        ObjectUtils.setNew(device, true);
        // Setting a flag to the value it already has is not reported, so the second setNew adds no
        // entry. Each setter reports only through its own callback.
        ObjectUtils.setNew(device, true);
        ObjectUtils.setDirty(device, true);
        ObjectUtils.setDeleted(device, true);
        ObjectUtils.setZombie(device, true);
        ObjectUtils.setPendingUpdate(device, true);
        ObjectUtils.setPropagated(device, true);
        ObjectUtils.setSynchronized(device, true);
        ObjectUtils.setNew(device, false);
        assertEquals(Arrays.asList("new Device false->true", "dirty Device false->true", "deleted Device false->true",
                "zombie Device false->true", "pending Device false->true", "propagated Device false->true",
                "synchronized Device false->true", "new Device true->false"), told);
        assertTrue(!ObjectUtils.isNew(device) && ObjectUtils.isDirty(device) && ObjectUtils.isDeleted(device)
                && ObjectUtils.isZombie(device) && ObjectUtils.isPendingUpdate(device)
                && ObjectUtils.isPropagated(device) && ObjectUtils.isSynchronized(device));
    }

    @Test
    public void cascadesClimbFirstClassParentsWhenSetting() {
        Object port = port(Port.ICLASS, "P", PortKind.IN);
        Device device = device("Dev", port);
        Rack rack = new Rack();
        ObjectUtils.setPropertyValue(rack, Rack.DEVICES, Collections.singletonList(device));
        // The device is made dirty before the listener is set. The cascade then marks the port and
        // climbs through first-class parents: nothing is told for the already dirty device, but
        // the rack is told.
        ObjectUtils.setDirty(device, true);
        ObjectUtils.setObjectStatusChangeListener(listener);
        ObjectUtils.setDirtyCascade(port, true);
        assertEquals(Arrays.asList("dirty Port false->true", "dirty Rack false->true"), told);
        assertTrue(ObjectUtils.isDirty(rack));

        ObjectUtils.setPropagatedCascade(port, true);
        ObjectUtils.setSynchronizedCascade(port, true);
        assertTrue(ObjectUtils.isPropagated(rack) && ObjectUtils.isSynchronized(device));
        // Clearing through the cascade clears the port but leaves the device dirty, so only
        // setting climbs.
        ObjectUtils.setDirtyCascade(port, false);
        assertTrue(!ObjectUtils.isDirty(port) && ObjectUtils.isDirty(device));
    }

    @Test
    public void untouchedUnmodifiedAndNonExistentObjects() {
        Object pin = ObjectUtils.createRawObject(Pin.ICLASS);
        Object port = port(Port.ICLASS, "P", PortKind.IN);
        ObjectUtils.setPropertyValue(port, Port.PINS, Collections.singletonList(pin));
        Device device = device("Dev", port);
        // A fresh raw pin counts as unmodified, untouched, user-untouched and existing.
        assertTrue(ObjectUtils.isUnmodifiedObject(pin) && ObjectUtils.isUntouchedObject(pin));
        assertTrue(ObjectUtils.isUserUntouchedObject(pin) && !ObjectUtils.isNonExistentObject(pin));

        // Pending update keeps the pin untouched. Synchronized makes it no longer untouched yet
        // still unmodified and user-untouched. Zombie makes it non-existent and no longer
        // user-untouched.
        ObjectUtils.setPendingUpdate(pin, true);
        assertTrue(ObjectUtils.isUntouchedObject(pin));
        ObjectUtils.setSynchronized(pin, true);
        assertTrue(ObjectUtils.isUnmodifiedObject(pin) && ObjectUtils.isUserUntouchedObject(pin));
        assertFalse(ObjectUtils.isUntouchedObject(pin));
        ObjectUtils.setZombie(pin, true);
        assertTrue(ObjectUtils.isUnmodifiedObject(pin) && ObjectUtils.isNonExistentObject(pin));
        assertFalse(ObjectUtils.isUserUntouchedObject(pin));
        ObjectUtils.setDirty(port, true);
        assertFalse(ObjectUtils.isUnmodifiedObject(port));

        ObjectUtils.setZombie(pin, false);
        // Once the device is deleted the pin counts as non-existent, even though its own zombie
        // flag is now cleared.
        ObjectUtils.setDeleted(device, true);
        assertTrue(ObjectUtils.isNonExistentObject(pin));
    }

    @Test
    public void namesOfObjectsOfDifferentClasses() {
        Object pin = ObjectUtils.createRawObject(Pin.ICLASS);
        Device device = new Device();
        ObjectUtils.setName(device, "Dev");
        ObjectUtils.setName(pin, "Pin");
        // Setting a name on a Rack is not kept, and getName then returns null.
        ObjectUtils.setName(new Rack(), "ignored");
        assertEquals("Dev", ObjectUtils.getName(device));
        assertEquals("Pin", ObjectUtils.getName(pin));
        assertEquals("Pin", ObjectUtils.getPropertyValue(pin, Pin.NAME));
        assertNull(ObjectUtils.getName(new Rack()));
    }

    @Test
    public void objectIdsAndIdentities() {
        Device first = new Device();
        Device second = new Device();
        // An assigned id is positive and stays the same on later calls. haveSameObjectId is false
        // against null but true for two nulls.
        long id = ObjectUtils.assignObjectId(first);
        assertTrue(id > 0);
        assertEquals(id, ObjectUtils.assignObjectId(first));
        assertEquals(id, ObjectUtils.getObjectId(first));
        assertFalse(ObjectUtils.haveSameObjectId(first, second));
        assertFalse(ObjectUtils.haveSameObjectId(first, null));
        assertTrue(ObjectUtils.haveSameObjectId(null, null));

        // getIdentity with no flag, or with false, creates nothing. With true it creates an
        // identity once, and later calls return that same one.
        assertNull(ObjectUtils.getIdentity(first));
        assertNull(ObjectUtils.getIdentity(first, false));
        String identity = ObjectUtils.getIdentity(first, true);
        assertNotNull(identity);
        assertEquals(identity, ObjectUtils.getIdentity(first, true));
        assertEquals(identity, ObjectUtils.getIdentity(first));

        // copyObjectId carries the identity along with the id. reassignObjectId then gives a
        // larger id and drops the identity.
        ObjectUtils.copyObjectId(first, second);
        assertTrue(ObjectUtils.haveSameObjectId(first, second));
        assertEquals(identity, ObjectUtils.getIdentity(second));

        long newId = ObjectUtils.reassignObjectId(second);
        assertTrue(newId > id);
        assertNull(ObjectUtils.getIdentity(second));
        assertFalse(ObjectUtils.haveSameObjectId(first, second));
    }

    @Test
    public void idAndIdentityAssignedThroughAnAdapterLandOnItsObject() {
        // Id and identity calls made on the SemanticObject adapter act on the adapted port, so
        // reading them from the port gives the same values.
        Object port = port(Port.ICLASS, "P", PortKind.IN);
        SemanticObject adapter = AdapterUtils.getAdapter(port, SemanticObject.class);
        long id = ObjectUtils.assignObjectId(adapter);
        assertEquals(id, ObjectUtils.getObjectId(port));
        assertTrue(ObjectUtils.reassignObjectId(adapter) > id);
        String identity = ObjectUtils.getIdentity(adapter, true);
        assertEquals(identity, ObjectUtils.getIdentity(adapter));
        assertEquals(identity, ObjectUtils.getIdentity(port));
    }
}
