/*
 * Checks IClassUtils lookups on the test model. Meta classes resolve by class name and by int id
 * in both directions. Super-class answers must agree whether asked by id or by IClass. Property
 * and class kind questions must give the expected answers. The super-type checks rely on the chain
 * DuplexPort, OutPort, Port.
 */
package com.valmeto.imf.semanticframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.testmodel.Model.Device;
import com.valmeto.imf.semanticframework.testmodel.Model.DuplexPort;
import com.valmeto.imf.semanticframework.testmodel.Model.OutPort;
import com.valmeto.imf.semanticframework.testmodel.Model.Port;
import com.valmeto.imf.semanticframework.testmodel.Model.Rack;

import java.util.Arrays;

import org.junit.Test;

public class MetaClassTest {

    @Test
    public void metaClassByNameAndIdResolveToEachOther() {
        String name = Port.class.getName();
        // The id obtained from the class name must equal the id obtained from the IClass. Distinct
        // classes such as Port and Device get distinct ids.
        int id = IClassUtils.getMetaClassId(name);
        assertSame(Port.ICLASS, IClassUtils.getMetaClass(name));
        assertSame(Port.ICLASS, IClassUtils.getMetaClass(id));
        assertEquals(id, IClassUtils.getMetaClassId(Port.ICLASS));
        assertEquals(name, IClassUtils.getMetaClassName(id));
        assertTrue(id != IClassUtils.getMetaClassId(Device.ICLASS));
        // An unknown name and an id with no class, here Integer.MAX_VALUE, both give null rather
        // than throwing.
        assertNull(IClassUtils.getMetaClass("no.such.Model"));
        assertNull(IClassUtils.getMetaClass(Integer.MAX_VALUE));
    }

    @Test
    public void superMetaClassesByIdAgreeWithTheMetaClasses() {
        int port = IClassUtils.getMetaClassId(Port.ICLASS);
        int out = IClassUtils.getMetaClassId(OutPort.ICLASS);
        int duplex = IClassUtils.getMetaClassId(DuplexPort.ICLASS);
        // getSuperClassOf works on ids and covers JDK interfaces too: List maps to Collection, and
        // Runnable, with no super interface, gives 0.
        assertEquals(out, IClassUtils.getSuperClassOf(duplex));
        assertEquals(IClassUtils.getMetaClassId("java.util.Collection"),
                IClassUtils.getSuperClassOf(IClassUtils.getMetaClassId("java.util.List")));
        assertEquals(0, IClassUtils.getSuperClassOf(IClassUtils.getMetaClassId("java.lang.Runnable")));
        // isSuperMetaClassOf takes the super id first and is strict, so a class is not its own
        // super class.
        assertTrue(IClassUtils.isSuperMetaClassOf(port, duplex));
        assertFalse(IClassUtils.isSuperMetaClassOf(duplex, port));
        assertFalse(IClassUtils.isSuperMetaClassOf(port, port));

        // Argument order differs between methods. isSameOrAncestorMetaClass and
        // isAncestorMetaClass take the subclass first; instanceOf and isSuperTypeOf take the wider
        // class first. Only the SameOr and instanceOf forms accept the class itself.
        assertTrue(IClassUtils.isSameOrAncestorMetaClass(DuplexPort.ICLASS, Port.ICLASS));
        assertTrue(IClassUtils.isSameOrAncestorMetaClass(Port.ICLASS, Port.ICLASS));
        assertFalse(IClassUtils.isSameOrAncestorMetaClass(Port.ICLASS, OutPort.ICLASS));
        assertTrue(IClassUtils.isAncestorMetaClass(DuplexPort.ICLASS, Port.ICLASS));
        assertFalse(IClassUtils.isAncestorMetaClass(Port.ICLASS, Port.ICLASS));
        assertTrue(IClassUtils.instanceOf(Port.ICLASS, Port.ICLASS));
        assertTrue(IClassUtils.instanceOf(Port.ICLASS, OutPort.ICLASS));
        assertFalse(IClassUtils.instanceOf(OutPort.ICLASS, Port.ICLASS));
        assertTrue(IClassUtils.isSuperTypeOf(Port.ICLASS, DuplexPort.ICLASS));
        assertFalse(IClassUtils.isSuperTypeOf(Port.ICLASS, Port.ICLASS));
        // getAllSuperTypes lists the nearest super type first and leaves out the class itself.
        assertEquals(Arrays.asList(OutPort.ICLASS, Port.ICLASS), IClassUtils.getAllSuperTypes(DuplexPort.ICLASS));
    }

    @Test
    public void propertyAndClassQuestions() {
        // PORTS is a containment collection of non-primitive values, while MAIN_PORT is an
        // aggregation and not a containment.
        assertTrue(IClassUtils.isCollection(Device.PORTS) && IClassUtils.isContainment(Device.PORTS));
        assertFalse(IClassUtils.isPrimitive(Device.PORTS) || IClassUtils.isAggregation(Device.PORTS));
        assertTrue(IClassUtils.isAggregation(Device.MAIN_PORT) && !IClassUtils.isContainment(Device.MAIN_PORT));
        // The String name counts as primitive, while the enum kind counts as an enumeration and
        // not as primitive.
        assertTrue(IClassUtils.isPrimitive(Port.NAME) && !IClassUtils.isEnumeration(Port.NAME));
        assertTrue(IClassUtils.isEnumeration(Port.KIND) && !IClassUtils.isPrimitive(Port.KIND));
        assertTrue(IClassUtils.isFirstClass(Device.ICLASS) && !IClassUtils.isFirstClass(Port.ICLASS));
        // Rack is seeded and Device is not. Device, first class, is externally referencible; the
        // second-class Port is not.
        assertTrue(IClassUtils.isSeeded(Rack.ICLASS) && !IClassUtils.isSeeded(Device.ICLASS));
        assertTrue(IClassUtils.isExternallyReferencible(Device.ICLASS));
        assertFalse(IClassUtils.isExternallyReferencible(Port.ICLASS));
        // getProperty finds inherited properties: DuplexPort resolves name to the very IProperty
        // declared on Port. A name the class lacks gives null.
        assertSame(Port.NAME, IClassUtils.getProperty(DuplexPort.ICLASS, "name"));
        assertNull(IClassUtils.getProperty(Port.ICLASS, "ports"));
    }
}
