/*
 * Checks how AdapterUtils chooses, attaches and looks up semantic adapters for model objects. Test
 * objects come from Model.port and new Device, and the expected adapter classes are those of
 * Semantics. The first test follows one adapter from creation through its links back to the port,
 * its reuse on a second lookup and its listing under the meta class. The other tests cover which
 * port kinds and classes get which adapter or none, and which adapters answer which interfaces.
 * They also cover adding, filtering and removing further adapters by hand.
 */
package com.valmeto.imf.semanticframework;

import static com.valmeto.imf.semanticframework.testmodel.Model.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valmeto.imf.semanticframework.core.copy.Copyable;
import com.valmeto.imf.semanticframework.core.semantic.Propagatable;
import com.valmeto.imf.semanticframework.metadata.core.ProviderManager;
import com.valmeto.imf.semanticframework.metadata.utils.AdapterUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.imf.semanticframework.testmodel.Model.Device;
import com.valmeto.imf.semanticframework.testmodel.Model.DuplexPort;
import com.valmeto.imf.semanticframework.testmodel.Model.OutPort;
import com.valmeto.imf.semanticframework.testmodel.Model.Pin;
import com.valmeto.imf.semanticframework.testmodel.Model.Port;
import com.valmeto.imf.semanticframework.testmodel.Model.PortKind;
import com.valmeto.imf.semanticframework.testmodel.Semantics.CallerProviderManager;
import com.valmeto.imf.semanticframework.testmodel.Semantics.DeviceSemantic;
import com.valmeto.imf.semanticframework.testmodel.Semantics.InPortSemantic;
import com.valmeto.imf.semanticframework.testmodel.Semantics.OutPortSemantic;
import com.valmeto.semantic.core.SemanticObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SemanticAdapterTest {

    /**
     * Returns null when no adapter is found, so a test can assert that no semantic class applies.
     */
    private static Class<?> adapterClass(Object object) {
        SemanticObject adapter = AdapterUtils.getAdapter(object, SemanticObject.class);
        return adapter == null ? null : adapter.getClass();
    }

    @Test
    public void adapterIsBuiltFromTheDefinitionsBoundAndKept() {
        Object port = port(Port.ICLASS, "P", PortKind.IN);
        SemanticObject adapter = AdapterUtils.getAdapter(port, SemanticObject.class);
        // A plain Port of kind IN gets InPortSemantic.
        assertEquals(InPortSemantic.class, adapter.getClass());
        assertSame(port, adapter.getAdaptee());
        assertSame(port, AdapterUtils.getAdaptee(adapter));
        // A second lookup returns the same instance, so the adapter is kept on the port rather
        // than built anew.
        assertSame(adapter, AdapterUtils.getAdapter(port, SemanticObject.class));
        assertEquals(Arrays.asList(adapter), AdapterUtils.getAllAdapters(port));
        // The name and the structural object read through the adapter both resolve to the port
        // itself.
        assertEquals("P", ObjectUtils.getName(adapter));
        assertSame(port, ObjectUtils.getStructuralObject(adapter));
        assertSame(CallerProviderManager.class, ProviderManager.getProviderManager().getClass());
        // Once its meta class is set, the adapter is also listed among the adapters of
        // Port.ICLASS.
        adapter.initializeMetaClass(Port.ICLASS);
        assertTrue(AdapterUtils.getAllAdapters(Port.ICLASS).contains(adapter));
    }

    @Test
    public void creationConditionAndDerivedClassSupportChoose() {
        // OutPortSemantic is expected for kind OUT on a plain Port, for any OutPort even with kind
        // IN, and for a DuplexPort with kind OUT. A DuplexPort with kind IN, a Port without a kind
        // and a Pin get no adapter.
        assertEquals(OutPortSemantic.class, adapterClass(port(Port.ICLASS, "P", PortKind.OUT)));
        assertEquals(OutPortSemantic.class, adapterClass(port(OutPort.ICLASS, "P", PortKind.IN)));
        assertEquals(OutPortSemantic.class, adapterClass(port(DuplexPort.ICLASS, "P", PortKind.OUT)));
        assertNull(adapterClass(port(DuplexPort.ICLASS, "P", PortKind.IN)));
        assertNull(adapterClass(port(Port.ICLASS, "P", null)));
        assertNull(adapterClass(ObjectUtils.createRawObject(Pin.ICLASS)));
    }

    @Test
    public void propagatableAndCopyableOnlyWhereTheDefinitionSaysSo() {
        Device device = new Device();
        Propagatable propagatable = AdapterUtils.getAdapter(device, Propagatable.class);
        // DeviceSemantic implements Propagatable, so the interface lookup finds it.
        assertEquals(DeviceSemantic.class, propagatable.getClass());
        // The same instance answers the SemanticObject lookup, so one adapter serves both
        // interfaces.
        assertSame(propagatable, AdapterUtils.getAdapter(device, SemanticObject.class));
        // DeviceSemantic is not Copyable and InPortSemantic is not Propagatable, so both lookups
        // yield null.
        assertNull(AdapterUtils.getAdapter(device, Copyable.class));
        assertNull(AdapterUtils.getAdapter(port(Port.ICLASS, "P", PortKind.IN), Propagatable.class));
    }

    @Test
    public void adaptersAreAddedListedAndRemoved() {
        Object port = port(Port.ICLASS, "P", PortKind.OUT);
        SemanticObject adapter = AdapterUtils.getAdapter(port, SemanticObject.class);
        String extra = "extra";
        // Adding the same string twice succeeds only the first time, so it is listed once.
        assertTrue(AdapterUtils.addAdapter(port, extra));
        assertFalse(AdapterUtils.addAdapter(port, extra));
        // Adapters are listed in the order they were attached: first the semantic adapter made by
        // the lookup above, then the string.
        assertEquals(Arrays.asList(adapter, extra), AdapterUtils.getAllAdapters(port));
        List<Object> strings = AdapterUtils.getAllAdapters(port, String.class);
        // The result of this filtered query is dropped. The next assertion checks that the earlier
        // string-only list still holds just the extra string.
        AdapterUtils.getAllAdapters(port, SemanticObject.class);
        assertEquals(Arrays.asList(extra), strings);
        // After removal, Object matches only the string, and a new SemanticObject lookup does not
        // return the removed instance.
        assertTrue(AdapterUtils.removeAdapter(port, adapter));
        assertEquals(Arrays.<Object>asList(extra), AdapterUtils.getAllAdapters(port, Object.class));
        assertSame(extra, AdapterUtils.getAdapter(port, String.class));
        assertTrue(AdapterUtils.getAdapter(port, SemanticObject.class) != adapter);
    }
}
