/*
 * Checks that NamespaceUtils keeps port names unique within a device whose ports are named Port,
 * Port1, Port3, 7 and 71. getUniqueName proposes a free name, and isUniqueName tests one while
 * leaving out a given object.
 */
package com.valmeto.imf.semanticframework;

import static com.valmeto.imf.semanticframework.testmodel.Model.device;
import static com.valmeto.imf.semanticframework.testmodel.Model.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmeto.imf.semanticframework.core.util.NamespaceUtils;
import com.valmeto.imf.semanticframework.testmodel.Model.Device;
import com.valmeto.imf.semanticframework.testmodel.Model.Port;

import org.junit.Test;

public class NamespaceTest {

    private final Object port = port(Port.ICLASS, "Port", null);
    private final Device device = device("Dev", port, port(Port.ICLASS, "Port1", null), port(Port.ICLASS, "Port3", null),
            port(Port.ICLASS, "7", null), port(Port.ICLASS, "71", null));

    @Test
    public void uniqueNamesTakeTheNextFreeSuffix() {
        // A taken name gets a numeric suffix following the highest one taken. With Port1 and Port3
        // taken, both Port and Port1 give Port4, not the gap Port2. A free name such as Port2
        // comes back as is, and 7 gives 72 because 71 is taken.
        assertEquals("Port4", NamespaceUtils.getUniqueName("Port", device, Device.PORTS));
        assertEquals("Port4", NamespaceUtils.getUniqueName("Port1", device, Device.PORTS));
        assertEquals("Port2", NamespaceUtils.getUniqueName("Port2", device, Device.PORTS));
        assertEquals("72", NamespaceUtils.getUniqueName("7", device, Device.PORTS));
        // With no ports, or with the single-valued NAME property, nothing clashes and the name is
        // returned unchanged.
        assertEquals("Port", NamespaceUtils.getUniqueName("Port", device("Empty"), Device.PORTS));
        assertEquals("Port", NamespaceUtils.getUniqueName("Port", device, Device.NAME));
    }

    @Test
    public void isUniqueNameSkipsTheObjectItself() {
        // The object passed in is left out of the check, so the port may keep its own name;
        // passing null leaves nothing out.
        assertTrue(NamespaceUtils.isUniqueName("Port", device, port, Device.PORTS));
        assertFalse(NamespaceUtils.isUniqueName("Port1", device, port, Device.PORTS));
        assertTrue(NamespaceUtils.isUniqueName("Port2", device, null, Device.PORTS));
    }
}
