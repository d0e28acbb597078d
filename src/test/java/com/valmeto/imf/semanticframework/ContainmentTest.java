/*
 * Checks how ObjectUtils answers containment questions over a four-level fixture: a raw pin inside
 * a port, the port inside a device, and the device inside a rack. The field initialisers build the
 * objects and the constructor then links the pin into the port and the device into the rack, so
 * every test sees the whole chain. The tests cover containers, parents, first-class and top-level
 * objects, ancestor walks, and how objects were created.
 */
package com.valmeto.imf.semanticframework;

import static com.valmeto.imf.semanticframework.testmodel.Model.device;
import static com.valmeto.imf.semanticframework.testmodel.Model.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.imf.semanticframework.testmodel.Model.Device;
import com.valmeto.imf.semanticframework.testmodel.Model.Pin;
import com.valmeto.imf.semanticframework.testmodel.Model.Port;
import com.valmeto.imf.semanticframework.testmodel.Model.PortKind;
import com.valmeto.imf.semanticframework.testmodel.Model.Rack;

import java.util.Collections;

import org.junit.Test;

public class ContainmentTest {

    /**
     * createRawObject is used here, unlike createObject for the rack, and the creation test
     * expects this pin to be seeded and not new.
     */
    private final Object pin = ObjectUtils.createRawObject(Pin.ICLASS);
    private final Object port = port(Port.ICLASS, "P", PortKind.IN);
    private final Device device = device("Dev", port);
    private final Rack rack = ObjectUtils.createObject(Rack.ICLASS);

    /**
     * The links can only be set after the initialisers have built port, pin, device and rack, so
     * they are set here. Each property gets a one-element list.
     */
    public ContainmentTest() {
        ObjectUtils.setPropertyValue(port, Port.PINS, Collections.singletonList(pin));
        ObjectUtils.setPropertyValue(rack, Rack.DEVICES, Collections.singletonList(device));
    }

    @Test
    public void containersParentsAndTopLevelObjects() {
        assertSame(port, ObjectUtils.getContainer(pin));
        // The pin's container is the port, but its parent, modelled parent and immediate
        // first-class object are all the device, so these questions skip the second-class port.
        assertSame(device, ObjectUtils.getParentObject(pin));
        assertSame(device, ObjectUtils.getModelledParentObject(pin));
        assertSame(device, ObjectUtils.getImmediateFirstClassObject(pin));
        assertSame(device, ObjectUtils.getImmediateFirstClassObject(device));
        assertSame(rack, ObjectUtils.getParentObject(device));
        // The rack sits at the top of the chain with no parent. Its parent meta class is null and
        // its parent object id is 0, not an exception.
        assertNull(ObjectUtils.getParentObject(rack));
        assertSame(rack, ObjectUtils.getTopLevelObject(pin));
        assertSame(rack, ObjectUtils.getTopLevelObject(rack));
        assertTrue(ObjectUtils.isTopLevelObject(rack));
        assertFalse(ObjectUtils.isTopLevelObject(device));
        assertSame(Device.ICLASS, ObjectUtils.getParentMetaClass(pin));
        assertEquals(IClassUtils.getMetaClassId(Device.ICLASS), ObjectUtils.getParentMetaClassId(pin));
        // The parent object id of the pin must equal the id that assignObjectId gives the device.
        assertEquals(ObjectUtils.assignObjectId(device), ObjectUtils.getParentObjectId(pin));
        assertNull(ObjectUtils.getParentMetaClass(rack));
        assertEquals(0, ObjectUtils.getParentObjectId(rack));
    }

    @Test
    public void ancestorsFirstClassOrDirect() {
        assertTrue(ObjectUtils.isAncestorObject(rack, pin));
        // The port holds the pin yet is not an ancestor under isAncestorObject, while the rack is.
        // isDirectAncestorObject counts both, and neither form counts an object as its own
        // ancestor unless the SelfOr variant is used.
        assertFalse(ObjectUtils.isAncestorObject(port, pin));
        assertFalse(ObjectUtils.isAncestorObject(pin, pin));
        assertTrue(ObjectUtils.isSelfOrAncestorObject(pin, pin));
        assertTrue(ObjectUtils.isDirectAncestorObject(port, pin));
        assertTrue(ObjectUtils.isDirectAncestorObject(rack, pin));
        assertFalse(ObjectUtils.isDirectAncestorObject(pin, port));
        assertTrue(ObjectUtils.isSelfOrDirectAncestorObject(port, port));
    }

    @Test
    public void creationThroughTheMetaClassFactoryAndSeededObjects() {
        // The rack came from createObject and counts as new; the raw pin does not.
        assertTrue(ObjectUtils.isNew(rack));
        assertFalse(ObjectUtils.isNew(pin));
        assertTrue(pin instanceof Pin);
        assertTrue(ObjectUtils.isModelledObject(pin));
        assertFalse(ObjectUtils.isModelledObject("text"));
        assertTrue(ObjectUtils.isSeededObject(pin));
        // A lone device built by the model helper is expected not to be seeded, unlike the raw
        // pin.
        assertFalse(ObjectUtils.isSeededObject(device("Alone")));
    }
}
