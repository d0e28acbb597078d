/*
 * A short example of the semantic framework, written as a caller writes it: a tiny model declared
 * through the IMF core stand-in, semantic adapters built from the definitions file beside this
 * file, object expressions, a property read through a walker and a unique name.
 * Run it with the example command in README.md.
 */
import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IClassKind;
import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.icore.IType;
import com.valmeto.imf.semanticframework.core.impl.ObjectPropertyWalker;
import com.valmeto.imf.semanticframework.core.semantic.impl.SemanticObjectImpl;
import com.valmeto.imf.semanticframework.core.util.NamespaceUtils;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionParser;
import com.valmeto.imf.semanticframework.metadata.utils.AdapterUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.semantic.core.SemanticObject;

import java.util.ArrayList;
import java.util.List;

public class Example {

    static final IType STRING = new IType(String.class);

    /** A port of a device: not first class, with a name and a kind, "in" or "out". */
    public static class Port {
        static final IProperty NAME = new IProperty("name", STRING, false, false, false);
        static final IProperty KIND = new IProperty("kind", STRING, false, false, false);
        public static final IClass ICLASS = new IClass(Port.class, null, IClassKind.SECOND_CLASS, false, true,
                NAME, KIND);
    }

    /** A first class device that contains its ports. */
    public static class Device {
        static final IProperty NAME = new IProperty("name", STRING, false, false, false);
        static final IProperty PORTS = new IProperty("ports", Port.ICLASS, true, true, false);
        public static final IClass ICLASS = new IClass(Device.class, null, IClassKind.FIRST_CLASS, false, false,
                NAME, PORTS);
    }

    /** Semantic class of a port whose kind is "in", as the definitions file says. */
    public static class InputPort extends SemanticObjectImpl {
    }

    /** Semantic class of a port whose kind is "out". */
    public static class OutputPort extends SemanticObjectImpl {
    }

    public static void main(String[] args) {
        Device device = ObjectUtils.createObject(Device.ICLASS);
        ObjectUtils.setName(device, "switch");
        List<Object> ports = new ArrayList<Object>();
        for (String[] nameAndKind : new String[][] {{"eth0", "in"}, {"eth1", "out"}, {"eth2", "out"}}) {
            Object port = ObjectUtils.createObject(Port.ICLASS);
            ObjectUtils.setName(port, nameAndKind[0]);
            ObjectUtils.setPropertyValue(port, Port.KIND, nameAndKind[1]);
            ports.add(port);
        }
        ObjectUtils.setPropertyValue(device, Device.PORTS, ports);

        for (Object port : ports) {
            SemanticObject adapter = AdapterUtils.getAdapter(port, SemanticObject.class);
            System.out.println("adapter of " + ObjectUtils.getName(port) + ": " + adapter.getClass().getSimpleName()
                    + ", same adapter next time: " + (adapter == AdapterUtils.getAdapter(port, SemanticObject.class)));
        }

        for (String expression : new String[] {"ports[kind=\"out\"]/name", "ports@*/name", "ports/$size"}) {
            Object result = ObjectExpressionParser.INSTANCE.parse(expression, Device.ICLASS).evaluate(device);
            System.out.println(expression + " = " + result);
        }

        ObjectPropertyWalker walker = new ObjectPropertyWalker(ports.get(0));
        System.out.println("walker over eth0: kind = " + walker.getPropertyValue("kind")
                + ", metaClass = " + walker.getPropertyValue("metaClass"));

        System.out.println("unique name for another eth1: "
                + NamespaceUtils.getUniqueName("eth1", device, Device.PORTS));
    }
}
