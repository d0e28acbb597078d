/*
 * Checks ObjectExpressionParser on a device that holds three ports: In and Out1 with the Port meta
 * class, and Out2 with the subclass OutPort. parse validates an expression against a meta class
 * and returns an evaluator, which is then applied to an object. The tests cover steps, indexes,
 * conditions, quoting, casts, special $ steps, evaluation types, and the exceptions parse throws.
 */
package com.valmeto.imf.semanticframework;

import static com.valmeto.imf.semanticframework.testmodel.Model.device;
import static com.valmeto.imf.semanticframework.testmodel.Model.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeto.imf.semanticframework.expression.IllegalExpressionException;
import com.valmeto.imf.semanticframework.expression.MetaClassCastException;
import com.valmeto.imf.semanticframework.expression.MetaPropertyNotFoundException;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator.EvaluationType;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionParser;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionParserFactory;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.imf.semanticframework.testmodel.Model.Device;
import com.valmeto.imf.semanticframework.testmodel.Model.OutPort;
import com.valmeto.imf.semanticframework.testmodel.Model.Pin;
import com.valmeto.imf.semanticframework.testmodel.Model.Port;
import com.valmeto.imf.semanticframework.testmodel.Model.PortKind;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ObjectExpressionTest {

    private final Object in = port(Port.ICLASS, "In", PortKind.IN);
    private final Object out1 = port(Port.ICLASS, "Out1", PortKind.OUT);
    /**
     * Out2 uses OutPort so that the cast tests can single it out.
     */
    private final Object out2 = port(OutPort.ICLASS, "Out2", PortKind.OUT);
    private final Device device = device("Dev", in, out1, out2);

    /**
     * The expression is parsed afresh on each call, so it sees any change the test made to the
     * fixture beforehand.
     */
    private Object eval(String expression) {
        return ObjectExpressionParser.INSTANCE.parse(expression, Device.ICLASS).evaluate(device);
    }

    @Test
    public void pathsIndexesAndConditions() {
        // Without an index, a step over a collection yields only the first match: Out1, though
        // Out2 is also OUT. @* yields a list of every match, @n counts from 0, and an index past
        // the end gives null.
        assertEquals("Out1", eval("ports[kind=\"OUT\"]/name"));
        assertEquals(Arrays.asList("In", "Out1", "Out2"), eval("ports@*/name"));
        // A comparison after @* gives TRUE here because one of the names equals Out2.
        assertEquals(Boolean.TRUE, eval("ports@*/name=\"Out2\""));
        assertEquals("Out2", eval("ports@2/name"));
        assertNull(eval("ports@3/name"));
        assertEquals(Arrays.asList("Out1", "Out2"), eval("ports@*[kind=\"OUT\"]/name"));
        // Conditions combine with & and | and braces group them. A bare property such as pins
        // holds for Out2 once it has a pin.
        assertEquals(Arrays.asList("Out2"), eval("ports@*[kind=\"OUT\" & name!=\"Out1\"]/name"));
        ObjectUtils.setPropertyValue(out2, Port.PINS, Collections.singletonList(ObjectUtils.createRawObject(Pin.ICLASS)));
        assertEquals(Arrays.asList("Out2"), eval("ports@*[kind=\"OUT\" & pins]/name"));
        assertEquals(Arrays.asList("In", "Out2"), eval("ports@*[name=\"In\" | name=\"Out2\"]/name"));
        assertEquals(Arrays.asList("Out2"), eval("ports@*[{name=\"In\" | name=\"Out2\"} & kind=\"OUT\"]/name"));
        // No match gives null. With a condition on "." the device itself comes back, but a failing
        // condition there gives FALSE rather than null.
        assertNull(eval("ports[name=\"none\"]/name"));
        // Unquoted null compares against a missing value, while quoted "null" is plain text and
        // does not match the name Dev. Spaces around = are accepted.
        assertEquals(Boolean.TRUE, eval("mainPort=null"));
        assertEquals(Boolean.FALSE, eval("name=null"));
        assertEquals(Boolean.TRUE, eval("name!=null"));
        assertEquals(Boolean.TRUE, eval("name = \"Dev\""));
        assertEquals(Boolean.FALSE, eval("name=\"null\""));
        assertSame(device, eval(".[name=\"Dev\"]"));
        assertEquals(Boolean.FALSE, eval(".[name=\"Other\"]"));
    }

    @Test
    public void quotedValuesMayHoldEscapedQuotesAndOperators() {
        // Inside quotes a backslash escapes a quote, and =, / and ] stay literal instead of ending
        // the value or the step. The Java literal shown is the expression text a\"=b.
        ObjectUtils.setName(out1, "a\"=b");
        assertEquals(PortKind.OUT, eval("ports[name=\"a\\\"=b\"]/kind"));
        assertEquals(Boolean.TRUE, eval("ports@1/name=\"a\\\"=b\""));
        ObjectUtils.setName(out2, "a/b]");
        assertEquals(PortKind.OUT, eval("ports[name=\"a/b]\"]/kind"));
        assertEquals(Boolean.TRUE, eval("ports@2/name=\"a/b]\""));
    }

    @Test
    public void castsSizesAndSpecialSteps() {
        String outPort = OutPort.class.getName();
        // A parenthesised class name before a step keeps only elements of that meta class or its
        // subclasses. Without @* it yields the first one, Out2; casting to Port keeps every port,
        // and the condition then picks In.
        assertEquals("Out2", eval("(" + outPort + ")ports/name"));
        assertEquals(Arrays.asList("Out2"), eval("(" + outPort + ")ports@*/name"));
        assertEquals(Arrays.asList("In"), eval("(" + Port.class.getName() + ")ports@*[kind=\"IN\"]/name"));
        // $size counts what the path yields after conditions: 3 ports, then 2 OUT ports. An empty
        // pins list and a null mainPort both give 0.
        assertEquals(3, eval("ports/$size"));
        assertEquals(2, eval("ports@*[kind=\"OUT\"]/$size"));
        assertEquals(0, eval("ports@0/pins/$size"));
        assertEquals(0, eval("mainPort/$size"));
        // $metaClass yields the IClass itself, and comparing it with a quoted class name is TRUE
        // when that name matches.
        assertSame(Device.ICLASS, eval("$metaClass"));
        assertSame(OutPort.ICLASS, eval("ports@2/$metaClass"));
        assertEquals(Boolean.TRUE, eval("ports@2/$metaClass=\"" + outPort + "\""));
        // For a port, both $container and $fcContainer give the device. A cast placed before them
        // allows a further step such as name.
        assertSame(device, eval("ports@1/$container"));
        assertSame(device, eval("ports@1/$fcContainer"));
        assertEquals("Dev", eval("ports@0/(" + Device.class.getName() + ")$container/name"));
        assertEquals("Dev", eval("ports@0/(" + Device.class.getName() + ")$fcContainer/name"));
        // $id matches what assignObjectId returns, and $identity matches getIdentity.
        assertEquals(ObjectUtils.assignObjectId(out1), eval("ports@1/$id"));
        String identity = (String) eval("ports@1/$identity");
        assertEquals(identity, ObjectUtils.getIdentity(out1));
    }

    @Test
    public void pathThroughAContainedCollectionReachesTheDeepestValues() {
        Object pin = ObjectUtils.createRawObject(Pin.ICLASS);
        ObjectUtils.setName(pin, "P1");
        ObjectUtils.setPropertyValue(in, Port.PINS, Collections.singletonList(pin));
        // Nested @* steps flatten into one list. From a pin, $container gives the device rather
        // than the port that holds it, just as $fcContainer does.
        assertEquals(Arrays.asList("P1"), eval("ports@*/pins@*/name"));
        assertSame(device, eval("ports@0/pins@0/$fcContainer"));
        assertSame(device, ObjectExpressionParser.INSTANCE.parse("$container", Pin.ICLASS).evaluate(pin));
    }

    @Test
    public void evaluationTypesAndWhatCanBeEvaluated() {
        ObjectExpressionParser parser = ObjectExpressionParserFactory.OBJECT_PARSER;
        int deviceId = IClassUtils.getMetaClassId(Device.ICLASS);
        // A single property gives OBJECT, a collection property or an @* path gives
        // OBJECT_COLLECTION, and a comparison gives CONDITIONAL. $container gives OBJECT with a
        // null meta type.
        assertEquals(EvaluationType.OBJECT, parser.parse("name", deviceId).getEvaluationType());
        assertEquals(EvaluationType.OBJECT_COLLECTION, parser.parse("ports", deviceId).getEvaluationType());
        assertEquals(EvaluationType.OBJECT_COLLECTION, parser.parse("ports@*/name", deviceId).getEvaluationType());
        assertEquals(EvaluationType.OBJECT, parser.parse("ports/$container", deviceId).getEvaluationType());
        assertNull(parser.parse("ports/$container", deviceId).getEvaluationMetaType());
        assertEquals(EvaluationType.OBJECT, parser.parse(".", deviceId).getEvaluationType());
        assertEquals(EvaluationType.CONDITIONAL, parser.parse("name=\"x\"", deviceId).getEvaluationType());
        assertEquals(EvaluationType.SIZE, parser.parse("ports/$size", deviceId).getEvaluationType());
        assertEquals(EvaluationType.METACLASS, parser.parse("$metaClass", deviceId).getEvaluationType());
        assertEquals(EvaluationType.ID, parser.parse("$id", deviceId).getEvaluationType());
        assertEquals(EvaluationType.IDENTITY, parser.parse("$identity", deviceId).getEvaluationType());

        // canEvaluate accepts only instances of the meta class the expression was parsed against,
        // and it rejects null. Evaluating a port anyway returns FALSE instead of throwing.
        ObjectExpressionEvaluator evaluator = parser.parse("ports/name", Device.ICLASS);
        assertTrue(evaluator.canEvaluate(device));
        assertFalse(evaluator.canEvaluate(in));
        assertFalse(evaluator.canEvaluate(null));
        assertEquals(Boolean.FALSE, evaluator.evaluate(in));
        assertEquals(deviceId, evaluator.getEvaluatedMetaClassId());
        // The evaluation meta type is the type of the last property step, here the type of
        // Port.NAME.
        assertSame(Port.NAME.getType(), evaluator.getEvaluationMetaType());
        // canEvaluate also accepts a list whose element fits the meta class.
        assertTrue(parser.parse("name", Port.ICLASS).canEvaluate(Arrays.asList(out2)));
    }

    @Test
    public void badExpressionsAreRefused() {
        // parse checks the expression up front. Unknown properties throw
        // MetaPropertyNotFoundException. Indexing a single value or $container, a step below a
        // primitive, and trailing text throw IllegalExpressionException. A cast to a class that is
        // not a port type throws MetaClassCastException.
        assertParseFails("nosuch", MetaPropertyNotFoundException.class);
        assertParseFails("ports/nosuch", MetaPropertyNotFoundException.class);
        assertParseFails("name@0", IllegalExpressionException.class);
        assertParseFails("name/kind", IllegalExpressionException.class);
        assertParseFails("name=\"Dev\"x", IllegalExpressionException.class);
        assertParseFails("$container@0", IllegalExpressionException.class);
        assertParseFails("(" + Device.class.getName() + ")ports", MetaClassCastException.class);
    }

    /**
     * The exact exception class is required, not a subclass. fail throws an AssertionError, which
     * is not a RuntimeException, so it is not caught here.
     */
    private static void assertParseFails(String expression, Class<? extends RuntimeException> expected) {
        try {
            ObjectExpressionParser.INSTANCE.parse(expression, Device.ICLASS);
            fail(expression);
        } catch (RuntimeException e) {
            assertSame(expression, expected, e.getClass());
        }
    }
}
