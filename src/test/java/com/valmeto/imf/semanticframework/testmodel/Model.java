/*
 * Builds the meta model the tests run against. Each Java class holds its properties and an ICLASS
 * field that IMFRuntime reads by reflection, so an instance's meta class follows its Java class.
 * The IProperty flags are, in order, collection, containment and aggregation. The IClass flags
 * after the kind are seeded and internally referable. The port and device helpers create instances
 * and fill name, kind and ports through ObjectUtils.
 */
package com.valmeto.imf.semanticframework.testmodel;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IClassKind;
import com.valmeto.imf.icore.IEnumeration;
import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.icore.IType;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A caller's model: a seeded Rack contains Devices (first class), a Device contains Ports, a Port
 * contains Pins (second class). OutPort extends Port and DuplexPort extends OutPort.
 */
public final class Model {

    /**
     * One value type shared by every name property.
     */
    static final IType STRING = new IType(String.class);

    public enum PortKind { IN, OUT }

    public static class Pin {
        public static final IProperty NAME = new IProperty("name", STRING, false, false, false);
        public static final IClass ICLASS = new IClass(Pin.class, null, IClassKind.SECOND_CLASS, false, true, NAME);
    }

    public static class Port {
        public static final IProperty NAME = new IProperty("name", STRING, false, false, false);
        public static final IProperty KIND = new IProperty("kind", new IEnumeration(PortKind.class), false, false, false);
        /**
         * A containment collection; IObjectInfo.get reads an unset collection as an empty list.
         */
        public static final IProperty PINS = new IProperty("pins", Pin.ICLASS, true, true, false);
        public static final IClass ICLASS = new IClass(Port.class, null, IClassKind.SECOND_CLASS, false, true,
                NAME, KIND, PINS);
    }

    public static class OutPort extends Port {
        /**
         * OutPort declares no properties of its own, so lookups of name, kind or pins fall through
         * to Port.ICLASS via the super class.
         */
        public static final IClass ICLASS = new IClass(OutPort.class, Port.ICLASS, IClassKind.SECOND_CLASS, false, true);
    }

    public static class DuplexPort extends OutPort {
        public static final IClass ICLASS = new IClass(DuplexPort.class, OutPort.ICLASS, IClassKind.SECOND_CLASS, false,
                true);
    }

    public static class Device {
        public static final IProperty NAME = new IProperty("name", STRING, false, false, false);
        public static final IProperty PORTS = new IProperty("ports", Port.ICLASS, true, true, false);
        /**
         * A single aggregation, not a containment. IObjectInfo.set makes an object the container
         * only for containment properties, so setting this does not change the port's container.
         */
        public static final IProperty MAIN_PORT = new IProperty("mainPort", Port.ICLASS, false, false, true);
        public static final IClass ICLASS = new IClass(Device.class, null, IClassKind.FIRST_CLASS, false, false,
                NAME, PORTS, MAIN_PORT);
    }

    public static class Rack {
        public static final IProperty DEVICES = new IProperty("devices", Device.ICLASS, true, true, false);
        /**
         * The only seeded class in the model.
         */
        public static final IClass ICLASS = new IClass(Rack.class, null, IClassKind.FIRST_CLASS, true, false, DEVICES);
    }

    /**
     * The tests expect an instance of the meta class's Java class, so OutPort.ICLASS yields an
     * OutPort. A null kind is passed through as given, which leaves the port without a kind.
     */
    public static Object port(IClass metaClass, String name, PortKind kind) {
        Object port = ObjectUtils.createRawObject(metaClass);
        ObjectUtils.setName(port, name);
        ObjectUtils.setPropertyValue(port, Port.KIND, kind);
        return port;
    }

    public static Device device(String name, Object... ports) {
        Device device = new Device();
        ObjectUtils.setName(device, name);
        // The ports are copied into an ArrayList, so the stored list can grow and is not tied to
        // the varargs array. Passing no ports stores an empty list.
        ObjectUtils.setPropertyValue(device, Device.PORTS, new ArrayList<Object>(Arrays.asList(ports)));
        return device;
    }
}
