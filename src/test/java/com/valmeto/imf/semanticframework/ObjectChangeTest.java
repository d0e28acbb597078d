/*
 * Checks change records. These are a first-class change holding nested changes, a property-based
 * change listing edited properties, and a caller-written ordered-collection change. The tests also
 * cover pooling through createNewInstance and a Recycler. The created, edited and deleted flags
 * are read both as booleans and as the BitSet from getEditChanges. Recycling must clear a record
 * so that a pooled instance comes back empty.
 */
package com.valmeto.imf.semanticframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.semanticframework.core.change.FirstClassObjectChange;
import com.valmeto.imf.semanticframework.core.change.PropertyBasedObjectChange;
import com.valmeto.imf.semanticframework.core.change.SingleObjectChange;
import com.valmeto.imf.semanticframework.core.change.impl.FirstClassObjectChangeImpl;
import com.valmeto.imf.semanticframework.core.change.impl.OrderedCollectionPropertyObjectChangeImpl;
import com.valmeto.imf.semanticframework.core.change.impl.PropertyBasedObjectChangeImpl;
import com.valmeto.imf.semanticframework.testmodel.Model.Device;
import com.valmeto.imf.semanticframework.utils.recycler.RecycleFactory;
import com.valmeto.imf.semanticframework.utils.recycler.Recycler;
import com.valmeto.semantic.change.ObjectChange;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ObjectChangeTest {

    /** A caller's change record for the ports collection of a device. */
    static class PortsChange extends OrderedCollectionPropertyObjectChangeImpl<String> {
        /**
         * The device becomes the record's object. recycle only calls clear, which the collection
         * test expects to drop this object as well as the elements.
         */
        PortsChange(Object device) {
            setObject(device);
        }

        /**
         * Returning the property-based id lets isCompatible accept PROPERTY_BASED_OBJECT_CHANGE
         * for this record.
         */
        public int getChangeId() {
            return PROPERTY_BASED_OBJECT_CHANGE;
        }

        public List<IProperty> getPropertiesChanged() {
            return Collections.singletonList(Device.PORTS);
        }

        public void recycle() {
            clear();
        }
    }

    /**
     * A plain new Device is enough here; getObjectType must still report Device.ICLASS for it.
     */
    private final Device device = new Device();

    @Test
    public void firstClassChangeHoldsNestedChanges() {
        PropertyBasedObjectChangeImpl nested = PropertyBasedObjectChangeImpl.createNewInstance(device);
        FirstClassObjectChangeImpl change = FirstClassObjectChangeImpl.createNewInstance(device, nested);
        // markCreated sets only the created flag; edited and deleted stay false.
        change.markCreated(true);
        assertSame(device, change.getObject());
        assertSame(Device.ICLASS, change.getObjectType());
        assertTrue(change.isCreated() && !change.isEdited() && !change.isDeleted());
        assertEquals(FirstClassObjectChange.FIRST_CLASS_CHANGE, change.getChangeId());
        // A first-class change is compatible with its own id and with the generic single-object
        // id, but not with the property-based id. The property-based change mirrors this the other
        // way round.
        assertTrue(change.isCompatible(FirstClassObjectChange.FIRST_CLASS_CHANGE));
        assertTrue(change.isCompatible(SingleObjectChange.SINGLE_OBJECT_CHANGE));
        assertFalse(change.isCompatible(PropertyBasedObjectChange.PROPERTY_BASED_OBJECT_CHANGE));
        assertEquals(Arrays.<ObjectChange>asList(nested), change.getAllChanges());
        // Adding the same nested change again keeps a duplicate, and addChange(null) is ignored,
        // so the count is two.
        change.addChanges(Arrays.<ObjectChange>asList(nested));
        change.addChange(null);
        assertEquals(2, change.getObjectChanges().size());
        // Created with no nested changes, the list is null; an explicit null list gives an empty
        // list instead.
        assertNull(FirstClassObjectChangeImpl.createNewInstance(device).getAllChanges());
        assertEquals(0, FirstClassObjectChangeImpl.createNewInstance(device, (List<ObjectChange>) null).getAllChanges().size());
    }

    @Test
    public void propertyChangeListsEachPropertyOnce() {
        PropertyBasedObjectChangeImpl change = PropertyBasedObjectChangeImpl.createNewInstance(device);
        assertFalse(change.isEdited());
        // A null property is ignored and leaves the change unedited. A repeated property is listed
        // once, in the order first added.
        change.addChangedProperty(null);
        assertFalse(change.isEdited());
        change.addChangedProperty(Device.NAME);
        change.addChangedProperty(Device.NAME);
        change.addChangedProperty(Device.PORTS);
        assertTrue(change.isEdited());
        assertEquals(Arrays.asList(Device.NAME, Device.PORTS), change.getPropertiesChanged());
        assertTrue(change.getEditChanges().get(ObjectChange.changeType.OBJECT_EDITED.ordinal()));
        assertTrue(change.isCompatible(PropertyBasedObjectChange.PROPERTY_BASED_OBJECT_CHANGE));
        assertTrue(change.isCompatible(SingleObjectChange.SINGLE_OBJECT_CHANGE));
        assertFalse(change.isCompatible(FirstClassObjectChange.FIRST_CLASS_CHANGE));
    }

    @Test
    public void collectionChangesTrackEachElement() {
        PortsChange change = new PortsChange(device);
        assertTrue(change.isEmpty());
        // Each element call sets one flag: moved sets edited, added sets created, removed sets
        // deleted. getElements keeps every call in order, so b appears twice.
        change.elementMoved("a");
        assertTrue(change.isEdited() && !change.isCreated() && !change.isDeleted());
        change.elementAdded("b");
        change.elementRemoved("b");
        assertTrue(change.isCreated() && change.isDeleted());
        assertEquals(Arrays.asList("a", "b", "b"), change.getElements());
        // Per-element queries answer from that element's own calls only, and an element never
        // recorded gives false.
        assertTrue(change.isElementMoved("a") && !change.isElementAdded("a") && !change.isElementRemoved("a"));
        assertTrue(change.isElementAdded("b") && change.isElementRemoved("b") && !change.isElementMoved("b"));
        assertFalse(change.isElementAdded("c"));
        BitSet createdEditedDeleted = new BitSet();
        createdEditedDeleted.set(0, 3);
        // With one move, one add and one remove, the first three bits of the edit BitSet are set.
        assertEquals(createdEditedDeleted, change.getEditChanges());
        assertTrue(change.isCompatible(PropertyBasedObjectChange.PROPERTY_BASED_OBJECT_CHANGE));
        change.recycle();
        assertTrue(change.isEmpty() && !change.isEdited() && !change.isElementMoved("a"));
        assertNull(change.getObject());
    }

    @Test
    public void recycleClearsAndReturnsToThePool() {
        PropertyBasedObjectChangeImpl nested = PropertyBasedObjectChangeImpl.createNewInstance(device);
        nested.addChangedProperty(Device.NAME);
        FirstClassObjectChangeImpl change = FirstClassObjectChangeImpl.createNewInstance(device, nested);
        change.markDeleted(true);
        // Recycling the outer change also clears the nested one, and both return to their pools.
        // The next createNewInstance of each type hands back the same instance.
        change.recycle();
        assertNull(change.getObject());
        assertTrue(change.getObjectChanges().isEmpty() && !change.isDeleted());
        assertTrue(nested.getPropertiesChanged().isEmpty());
        assertSame(change, FirstClassObjectChangeImpl.createNewInstance(device));
        assertSame(nested, PropertyBasedObjectChangeImpl.createNewInstance(device));

        final int[] made = new int[1];
        // With capacity 1, the factory is called whenever the pool is empty; made counts those
        // calls.
        Recycler<PortsChange> recycler = new Recycler<PortsChange>(1, new RecycleFactory<PortsChange>() {
            public PortsChange newInstance() {
                made[0]++;
                return new PortsChange(device);
            }
        });
        PortsChange first = recycler.getNewObject();
        PortsChange second = recycler.getNewObject();
        assertEquals(2, made[0]);
        first.elementAdded("x");
        // recycleObject empties the object. With room for one, first is kept and second is not, so
        // after first is handed back the next request makes a third object.
        recycler.recycleObject(first);
        recycler.recycleObject(second);
        assertTrue(first.isEmpty());
        assertSame(first, recycler.getNewObject());
        recycler.getNewObject();
        assertEquals(3, made[0]);
    }
}
