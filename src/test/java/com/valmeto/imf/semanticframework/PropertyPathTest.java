/*
 * Checks reading values along slash-separated property paths of the test model and turning such
 * paths into meta properties. The first test builds one device whose ports list holds an OutPort
 * and reads through a walker before and after mainPort is set. It then reads by property objects,
 * by names and by a parsed expression. The second test resolves paths against Device's meta class
 * without any instance.
 */
package com.valmeto.imf.semanticframework;

import static com.valmeto.imf.semanticframework.testmodel.Model.device;
import static com.valmeto.imf.semanticframework.testmodel.Model.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.semanticframework.core.PropertyWalker;
import com.valmeto.imf.semanticframework.core.impl.ObjectPropertyWalker;
import com.valmeto.imf.semanticframework.core.util.CoreUtils;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionParser;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.imf.semanticframework.testmodel.Model.Device;
import com.valmeto.imf.semanticframework.testmodel.Model.OutPort;
import com.valmeto.imf.semanticframework.testmodel.Model.Port;
import com.valmeto.imf.semanticframework.testmodel.Model.PortKind;

import java.util.Arrays;

import org.junit.Test;

public class PropertyPathTest {

    @Test
    public void walkerReadsPathsPropertiesAndExpressions() {
        Object main = port(OutPort.ICLASS, "Main", PortKind.OUT);
        Device device = device("Dev", main);
        PropertyWalker walker = new ObjectPropertyWalker(device);
        assertEquals("Dev", walker.getPropertyValue("name"));
        // The port sits only in the ports list at this point, so mainPort is unset and the path
        // stops at null.
        assertNull(walker.getPropertyValue("mainPort/name"));

        ObjectUtils.setPropertyValue(device, Device.MAIN_PORT, main);
        assertEquals("Main", walker.getPropertyValue("mainPort/name"));
        // The enumeration value is expected back as its constant name, OUT.
        assertEquals("OUT", walker.getPropertyValue("mainPort/kind"));
        // metaClass yields the runtime class name, OutPort, even though mainPort is declared with
        // type Port.
        assertEquals(OutPort.class.getName(), walker.getPropertyValue("mainPort/metaClass"));
        assertEquals(Device.class.getName(), walker.getPropertyValue("metaClass"));
        // metaClass gives a plain name string, so no step past it resolves.
        assertNull(walker.getPropertyValue("metaClass/name"));
        assertEquals("Dev", walker.getPropertyValue(Device.NAME));
        assertEquals(Arrays.asList("Dev", main), walker.getAllPropertyValues(Arrays.asList(Device.NAME, Device.MAIN_PORT)));
        assertEquals(Arrays.asList(main, "Dev"), walker.getAllPropertyValuesByString(Arrays.asList("mainPort", "name")));
        // ports@0 picks index 0 of the ports list, which is the same main port, whose name is
        // Main.
        assertEquals("Main", walker.getExpressionValue(ObjectExpressionParser.INSTANCE.parse("ports@0/name", Device.ICLASS)));
    }

    @Test
    public void determinePropertyPathFollowsTypesAndCasts() {
        assertArrayEquals(new IProperty[] {Device.MAIN_PORT, Port.NAME},
                CoreUtils.determinePropertyPath("mainPort/name", Device.ICLASS));
        // The cast retypes mainPort as OutPort. KIND is declared only on Port and is found through
        // OutPort's super class, so the same Port.KIND instance comes back.
        assertArrayEquals(new IProperty[] {Device.MAIN_PORT, Port.KIND},
                CoreUtils.determinePropertyPath("(" + OutPort.class.getName() + ")mainPort/kind", Device.ICLASS));
        // There is one slot per path segment. metaClass is no declared property, and the test
        // expects the step after it to be null as well.
        assertArrayEquals(new IProperty[] {Device.MAIN_PORT, null, null},
                CoreUtils.determinePropertyPath("mainPort/metaClass/name", Device.ICLASS));
    }
}
