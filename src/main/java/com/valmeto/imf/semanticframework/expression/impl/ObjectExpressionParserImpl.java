/*
 * Compiles slash-separated path expressions over model metadata into a list of steps, then walks
 * those steps from a model object to return a value, a list or a Boolean comparison result.
 * Parsing starts in sliceExpression, which splits off a trailing = or != comparison. It continues
 * in reparse and parseLHS, which turn each segment into a Step and each bracketed condition into a
 * tree of nested ObjectExpressions, each parsed the same way against the step's class. When a cast
 * names a metaclass that is not loaded, parsing stops early and keeps the unscanned text, and each
 * later call to getEvaluationType, canEvaluate or evaluate runs reparse again until it completes.
 * Evaluation goes through evaluateInternal, which reads properties through ObjectUtils, filters
 * collections by cast and condition, fans out over @* steps by recursion and applies the
 * comparison last.
 */
package com.valmeto.imf.semanticframework.expression.impl;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IProperty;
import com.valmeto.imf.icore.IType;
import com.valmeto.imf.semanticframework.expression.IllegalExpressionException;
import com.valmeto.imf.semanticframework.expression.MetaClassCastException;
import com.valmeto.imf.semanticframework.expression.MetaPropertyNotFoundException;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionEvaluator;
import com.valmeto.imf.semanticframework.expression.ObjectExpressionParser;
import com.valmeto.imf.semanticframework.metadata.utils.IClassUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stateless factory: each parse call builds a new evaluator that owns the whole parsed form of one
 * expression.
 */
public final class ObjectExpressionParserImpl implements ObjectExpressionParser {
    private static final char FORWARD_SLASH = '/';
    private static final char BACKWARD_SLASH = '\\';
    private static final char DOUBLE_QUOTE = '\"';
    private static final char AMPERSAND = '&';
    private static final char OR = '|';
    private static final char BANG = '!';
    private static final char DOT = '.';
    private static final char OPEN_BRACKET = '[';
    private static final char CLOSE_BRACKET = ']';
    private static final char FLOWER_OPEN = '{';
    private static final char FLOWER_CLOSE = '}';
    private static final char EQUALS = '=';
    private static final char AT = '@';
    private static final char STAR = '*';

    /**
     * Reserved segment names matched exactly by parseLHS. Any other name is looked up as a
     * modelled property of the current class, and the lone "." is a self reference.
     */
    private static final String METACLASS = "$metaClass";
    private static final String CONTAINER = "$container";
    private static final String FIRSTCLASS_CONTAINER = "$fcContainer";
    private static final String SIZE = "$size";
    private static final String ID = "$id";
    private static final String IDENTITY = "$identity";
    private static final String NULL = "null";

    /**
     * Kind of a Step. Only SELF_REFERENCE, MODELLED_PROPERTY and the two container kinds move to
     * another object and may carry a cast or a condition; the rest end evaluation at once.
     */
    private static enum PropertyType {
        SELF_REFERENCE, MODELLED_PROPERTY, METACLASS_PROPERTY, SIZE_PROPERTY, IDENTITY_PROPERTY, ID_PROPERTY, 
        CONTAINER_PROPERTY, FIRSTCLASS_CONTAINER_PROPERTY
    }

    /**
     * Set by sliceExpression: NOT_EQUAL_TO when the = found is directly preceded by !.
     */
    private static enum OperatorType {
        EQUAL_TO, NOT_EQUAL_TO
    }

    /**
     * One parsed expression, either the root or one operand of a condition. It starts as raw text
     * in unscannedLhs and is turned into steps by reparse, possibly over several calls.
     */
    private static final class ObjectExpression {        
        /**
         * Text not yet turned into steps. It is null once parseLHS has consumed everything, and
         * holds the rest after a segment with an unloaded cast.
         */
        String unscannedLhs = null;
        /**
         * Comparison value with its surrounding quotes stripped and escapes removed; null means
         * the expression returns the value it reaches instead of a Boolean.
         */
        String rhs = null;
        /**
         * True only for the unquoted literal null, so a quoted "null" is compared as text.
         */
        boolean isNull = false;
        /**
         * Steps in path order; evaluateInternal walks them from the first, or from a given index
         * when it recurses for @*.
         */
        List<Step> steps = null;
        int lastScannedPosition = -1;
        OperatorType operatorType = null;
        /**
         * Class the first segment is resolved against; for condition operands it is set from the
         * enclosing step's type or cast.
         */
        IClass evaluatedMetaClass = null;
        /**
         * Id of that class, kept separately so reparse can fetch the class once it is loaded; 0
         * marks none.
         */
        int evaluatedMetaClassId = 0;
        
        /**
         * Rebuilds a readable form: the parsed steps joined by /, then any unscanned rest, then
         * the comparison.
         */
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer(32);
            for (int i = 0; steps != null && i < steps.size(); i++) {
                buffer.append(steps.get(i).toString());
                if (i < steps.size() - 1) {
                    buffer.append("/");
                }
            }
            if (unscannedLhs != null) {
                if (buffer.length() > 0) {
                    buffer.append("/");
                }
                buffer.append(unscannedLhs);
            }
            if (isNull) {
                buffer.append("=null");
            }
            if (rhs != null) {
                buffer.append("=");
                buffer.append(rhs);
            }
            return buffer.toString();
        }
    }

    /**
     * AND and OR nodes hold children, EXPRESSION nodes hold one ObjectExpression, and UNDETERMINED
     * is the state of a node until its closing bracket or brace decides which it is.
     */
    private static enum NodeType {
        AND, OR, EXPRESSION, UNDETERMINED
    }

    /**
     * Node of the condition tree built from one [...] block. The root comes from the bracket,
     * child groups from braces, and leaves from the text between operators.
     */
    private static final class SyntaxTreeNode {
        List<SyntaxTreeNode> childNodes;
        NodeType nodeType = NodeType.UNDETERMINED;
        SyntaxTreeNode parentNode;
        ObjectExpression expression;
        /**
         * Cache of the leaf expressions; filled on the first call and returned unchanged after, so
         * nodes added later would not appear.
         */
        List<ObjectExpression> allExpressions;

        /**
         * Collects every leaf expression below this node, flattening away the AND/OR structure.
         * reparse and parseLHS use the flat list to give each operand its class and parse it.
         */
        List<ObjectExpression> getAllObjectExpressions() {
            if (allExpressions != null) {
                return allExpressions;
            }
            allExpressions = new ArrayList<ObjectExpression>(4);
            if (this.expression != null) {
                allExpressions.add(expression);
                return allExpressions;
            } else {
                // Depth-first walk with an explicit stack. Children are pushed in order and popped
                // from the end, so leaves come out in reverse of their written order within each
                // group.
                Stack<SyntaxTreeNode> stackNodes = new Stack<SyntaxTreeNode>();
                stackNodes.add(this);
                while (stackNodes.size() > 0) {
                    SyntaxTreeNode stackNode = stackNodes.pop();
                    if (stackNode.expression != null) {
                        allExpressions.add(stackNode.expression);
                    } else {
                        stackNodes.addAll(stackNode.childNodes);
                    }
                }
                return allExpressions;
            }
        }

        void addChildNode(SyntaxTreeNode syntaxTreeNode) {
            if (this.childNodes == null) {
                this.childNodes = new ArrayList<SyntaxTreeNode>(4);
            }
            this.childNodes.add(syntaxTreeNode);
        }

        public boolean hasChildren() {
            return this.childNodes != null && this.childNodes.size() > 0;
        }
    }

    /**
     * One parsed path segment: which property or reserved name it reads, an optional index, cast
     * and condition.
     */
    private final static class Step {        
        IProperty property = null;
        int collectionIndex = -1;
        /**
         * Id of the class named in a (Name) cast, or 0 when the segment has no cast.
         */
        int metaClassId = 0;
        PropertyType propertyType = null;
        /**
         * Root of the condition tree from this segment's brackets, or null when the segment has
         * none.
         */
        SyntaxTreeNode syntaxRootNode = null;
        
        public final boolean hasCollectionIndex() {
            return this.collectionIndex >= 0;
        }
        
        public final boolean spansCollection() {
            return this.collectionIndex == -2;
        }
        
        /**
         * Prints the segment as written in the syntax, with its cast, index and condition.
         * Conditions are printed from the flattened leaf list, so every operand is joined with &
         * whatever the tree's operators are.
         */
        @Override
        public final String toString() {
            StringBuffer buffer = new StringBuffer(32);
            if (propertyType == PropertyType.MODELLED_PROPERTY) {
                if (metaClassId != 0) {
                    buffer.append("(");
                    buffer.append(IClassUtils.getMetaClassName(metaClassId));
                    buffer.append(")");
                }
                buffer.append(property.getName());
            } else if (propertyType == PropertyType.CONTAINER_PROPERTY) {
                buffer.append(CONTAINER);
            } else if (propertyType == PropertyType.FIRSTCLASS_CONTAINER_PROPERTY) {
                buffer.append(FIRSTCLASS_CONTAINER);
            } else if (propertyType == PropertyType.SIZE_PROPERTY) {
                buffer.append(SIZE);
            } else if (propertyType == PropertyType.METACLASS_PROPERTY) {
                buffer.append(METACLASS);
            } else if (propertyType == PropertyType.ID_PROPERTY) {
                buffer.append(ID);
            } else if (propertyType == PropertyType.IDENTITY_PROPERTY) {
                buffer.append(IDENTITY);
            } else if (propertyType == PropertyType.SELF_REFERENCE) {
                buffer.append(DOT);
            }
            if (collectionIndex >= 0) {
                buffer.append(AT);
                buffer.append(collectionIndex);
            } else if (collectionIndex == -2) {
                buffer.append(AT);
                buffer.append(STAR);
            }
            if (this.syntaxRootNode != null) {
                List<ObjectExpression> allObjectExpressions = this.syntaxRootNode.getAllObjectExpressions();
                buffer.append(OPEN_BRACKET);
                for (int i = 0; i < allObjectExpressions.size(); i++) {
                    buffer.append(allObjectExpressions.get(i).toString());
                    if (i < allObjectExpressions.size() - 1) {
                        buffer.append(" ");
                        buffer.append(AMPERSAND);
                        buffer.append(" ");
                    }
                }
                buffer.append(CLOSE_BRACKET);
            }
            return buffer.toString();
        }
    }
    
    /**
     * Holds one parsed expression and evaluates it. Most public methods call reparse first, so a
     * parse left incomplete by an unloaded class finishes on first use after that class loads.
     */
    private static class ObjectExpressionEvaluatorImpl implements ObjectExpressionEvaluator {
        
        /**
         * Root expression built by parse; its context class is the one the caller passed in.
         */
        private ObjectExpression rootExpr = null;

        /**
         * For an expression ending in $metaClass, gives the class id of the declared type of the
         * segment before it. For example, for a/b/$metaClass it is the id of b's type; any other
         * expression gives 0.
         */
        @Override
        public int getEvaluationMetaClassId() {
            EvaluationType evaluationType = getEvaluationType();
            if (evaluationType == EvaluationType.METACLASS && rootExpr.steps != null && rootExpr.steps.size() >= 2) {
                // The last step is the $metaClass step itself, so the declared type comes from the
                // one before it.
                Step lastStep = rootExpr.steps.get(rootExpr.steps.size() - 2);
                return IClassUtils.getMetaClassId((IClass) lastStep.property.getType());
            }
            return 0;
        }

        /**
         * Returns the context class id as given to parse, even while that class is not loaded.
         */
        @Override
        public int getEvaluatedMetaClassId() {
            return this.rootExpr.evaluatedMetaClassId;
        }

        /**
         * Returns the declared type of the last step, and only for OBJECT and OBJECT_COLLECTION
         * results. A last step without a property, such as $container, gives null.
         */
        @Override
        public IType getEvaluationMetaType() {
            // Goes through getEvaluationType, so this also retries parsing and returns null while
            // the expression cannot be fully parsed.
            EvaluationType evaluationType = getEvaluationType();
            if (evaluationType == EvaluationType.OBJECT || evaluationType == EvaluationType.OBJECT_COLLECTION) {
                Step lastStep = this.rootExpr.steps.get(rootExpr.steps.size() - 1);
                return lastStep.property == null ? null : lastStep.property.getType();
            }
            return null;
        }

        /**
         * Classifies the result from the parsed steps alone, without any object. A comparison
         * always gives CONDITIONAL, otherwise the last step decides.
         */
        @Override
        public EvaluationType getEvaluationType() {
            // Parsing is retried on every call; while a needed class is missing, no step list can
            // be trusted, so UNDETERMINISTIC is returned.
            if (!reparse()) {
                return EvaluationType.UNDETERMINISTIC;
            }
            if (this.rootExpr.rhs != null) {
                return EvaluationType.CONDITIONAL;
            } else {
                // A parsed expression without a comparison always has at least one step, because
                // parseLHS adds one for every segment.
                Step lastStep = this.rootExpr.steps.get(this.rootExpr.steps.size() - 1);
                if (lastStep.propertyType == PropertyType.METACLASS_PROPERTY) {
                    return EvaluationType.METACLASS;
                } else if (lastStep.propertyType == PropertyType.SIZE_PROPERTY) {
                    return EvaluationType.SIZE;
                } else if (lastStep.propertyType == PropertyType.ID_PROPERTY) {
                    return EvaluationType.ID;
                } else if (lastStep.propertyType == PropertyType.IDENTITY_PROPERTY) {
                    return EvaluationType.IDENTITY;
                } else if (lastStep.propertyType == PropertyType.CONTAINER_PROPERTY || lastStep.propertyType == PropertyType.FIRSTCLASS_CONTAINER_PROPERTY) {
                    return EvaluationType.OBJECT;
                } else if (lastStep.property != null && IClassUtils.isCollection(lastStep.property)) {
                    return EvaluationType.OBJECT_COLLECTION;
                } else {
                    // A non-collection last step still yields a list when an earlier segment used
                    // @*, because evaluateInternal gathers one result per element.
                    for (int i = 0; i < this.rootExpr.steps.size(); i++) {
                        if (this.rootExpr.steps.get(i).spansCollection()) {
                            return EvaluationType.OBJECT_COLLECTION;
                        }
                    }
                    return EvaluationType.OBJECT;
                }
            }
        }

        /**
         * Checks that the object, or the first element of a list, belongs to the context class.
         * For example, a list of two objects of that class gives true, an empty list gives false.
         */
        @Override        
        public boolean canEvaluate(Object object) {
            if (object == null || !reparse()) {
                return false;
            } else {
                // Only the first element of a list is checked; the rest are assumed to be of the
                // same class.
                if (object instanceof List) {
                    List objectList = (List) object;
                    if (objectList.size() == 0) {
                        return false;
                    } else {
                        object = objectList.get(0);
                    }
                }
                IClass metaClass = ObjectUtils.getMetaClass(object);
                // The object's class is passed first and the context class second, the same order
                // evaluateInternal uses when it filters values by a cast.
                if (!IClassUtils.isSameOrAncestorMetaClass(metaClass, this.rootExpr.evaluatedMetaClass)) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        
        /**
         * Sets up the root expression and parses as far as the loaded classes allow. A false
         * result only means parsing is not complete yet.
         */
        boolean parse(String expression, int metaClassId) {
            rootExpr = new ObjectExpression();
            rootExpr.evaluatedMetaClassId =  metaClassId;    
            // Trimming here means a comparison at the very end and the start of the first segment
            // have no stray spaces.
            rootExpr.unscannedLhs = expression.trim();
            sliceExpression(rootExpr);
            return reparse();
        }

        /**
         * Strips quotes that are not escaped and turns each \" into a single quote. For example,
         * the text a\"b becomes a"b, while a"b becomes ab.
         */
        private String unescape(String expression) {
            StringBuffer buffer = null;
            // Scans from the end so that deleting a character never shifts the positions of
            // characters still to be examined.
            for (int i = expression.length(); i > 0; i--) {
                if (expression.charAt(i - 1) == DOUBLE_QUOTE) {
                    if (buffer == null) {
                        buffer = new StringBuffer(expression);
                    }                    
                    // Removes the backslash rather than the quote, then skips over the backslash
                    // so it is not examined again.
                    if (i > 1 && expression.charAt(i - 2) == BACKWARD_SLASH) {
                        buffer.deleteCharAt(i - 2);
                        i -= 1;
                    } else {
                        buffer.deleteCharAt(i - 1);
                    }
                }                
            }
            return buffer == null ? expression: buffer.toString();
        }
        
        /**
         * Splits off a trailing = or != comparison from unscannedLhs into rhs and operatorType,
         * leaving the path text in unscannedLhs. It is used for the root and for each condition
         * operand. For example, a/b != "x y" gives the path a/b, NOT_EQUAL_TO and the value x y.
         */
        private boolean sliceExpression(ObjectExpression objectExpr) {
            int index = -1;
            boolean quoteToggle = false;
            String expression = objectExpr.unscannedLhs;
            objectExpr.unscannedLhs = null;            
            // Scans right to left so the last = outside quotes is taken; anything left of it,
            // including an = inside a condition, stays in the path.
            for (int i = expression.length(); i > 0; i--) {
                char ch = expression.charAt(i - 1);
                // An = inside a quoted value is skipped because quoteToggle is set while the scan
                // is between quotes.
                if (ch == EQUALS && !quoteToggle) {
                    index = i - 1;
                    // For != the split point moves back one so both characters are left out of the
                    // path and the value.
                    if (i > 1 && expression.charAt(i - 2) == BANG) {
                        objectExpr.operatorType = OperatorType.NOT_EQUAL_TO;
                        index -= 1;
                    } else {
                        objectExpr.operatorType = OperatorType.EQUAL_TO;
                    }
                    break;
                } else if (ch == DOUBLE_QUOTE) {
                    // An escaped quote does not toggle quoting. A quote at the very start of the
                    // text never toggles either, as there is no character before it to check.
                    if (i > 1 && expression.charAt(i - 2) != BACKWARD_SLASH) {
                        quoteToggle = !quoteToggle;
                    }
                } else if ((ch == FORWARD_SLASH || ch == CLOSE_BRACKET) && !quoteToggle) {
                    break;
                }
            }
            // No comparison found: the whole text is the path and the expression returns a value.
            if (index == -1) {
                objectExpr.unscannedLhs = expression.trim();
                objectExpr.rhs = null;
            } else {
                objectExpr.unscannedLhs = expression.substring(0, index).trim();
                // The value starts after = or after !=, depending on the operator found.
                objectExpr.rhs = expression.substring(objectExpr.operatorType == OperatorType.NOT_EQUAL_TO ? index + 2 : index + 1, expression.length());
                objectExpr.rhs = objectExpr.rhs.trim();
                // A quoted right-hand side must also end with a quote, and an empty one is
                // refused too: both throw IllegalExpressionException.
                if (objectExpr.rhs.length() == 0 || objectExpr.rhs.charAt(0) == DOUBLE_QUOTE) {
                    if (objectExpr.rhs.length() > 0 && objectExpr.rhs.charAt(objectExpr.rhs.length() - 1) == DOUBLE_QUOTE) {
                        objectExpr.rhs = objectExpr.rhs.substring(1, objectExpr.rhs.length() - 1);
                    } else {
                        throw new IllegalExpressionException(expression);
                    }
                } else {
                    // Only an unquoted value can be the null literal; quoted values skip this
                    // check.
                    objectExpr.isNull = NULL.equals(objectExpr.rhs);
                }
                // Escapes are removed after the quote check so that an escaped quote at either end
                // is not mistaken for a delimiter.
                objectExpr.rhs = unescape(objectExpr.rhs);
            }
            return true;
        }

        /**
         * Retries parsing of the root expression; see the overload for what is done on each call.
         */
        boolean reparse() {
            return reparse(this.rootExpr);
        }

        /**
         * Resolves the context class, continues parsing whatever text is left, then reparses every
         * condition operand. It returns false while any class needed by this expression or its
         * conditions is not loaded, and may be called again any number of times.
         */
        boolean reparse(ObjectExpression objectExpr) {
            // Once a class object has been stored the loaded check is skipped, so condition
            // operands given a class object by parseLHS always proceed.
            if (objectExpr.evaluatedMetaClass == null && !IClassUtils.isMetaClassLoaded(objectExpr.evaluatedMetaClassId)) {
                return false;
            }
            // The class is fetched again by id on every call, so it reflects the current metadata.
            objectExpr.evaluatedMetaClass = IClassUtils.getMetaClass(objectExpr.evaluatedMetaClassId);
            if (objectExpr.unscannedLhs != null) {
                // No steps yet: parsing starts from the first segment against the context class.
                if (objectExpr.steps == null || objectExpr.steps.size() == 0) {
                    if (!parseLHS(objectExpr, objectExpr.evaluatedMetaClass)) {
                        return false;
                    }
                } else {
                    // Steps already exist, so an earlier parse stopped after a segment whose cast
                    // class was not loaded. That segment is the last step, and parsing resumes
                    // from its cast class.
                    Step step = objectExpr.steps.get(objectExpr.steps.size() - 1);                    
                    if (step.metaClassId == 0) {
                        return false;
                    } else if (!IClassUtils.isMetaClassLoaded(step.metaClassId)) {
                        return false;
                    }
                    // The cast class must be the property's declared type or derive from it,
                    // otherwise MetaClassCastException is thrown.
                    IClass metaClassCast = IClassUtils.getMetaClass(step.metaClassId);
                    //TODO check against the overridden property ...
                    if (!IClassUtils.isSameOrAncestorMetaClass(metaClassCast, (IClass) step.property.getType())) {
                        throw new MetaClassCastException(metaClassCast.getQualifiedName(), step.property.getType().getQualifiedName());
                    }
                    boolean stepFailed = false;
                    // The stopped segment's conditions were never given a class, so they are bound
                    // to the cast class here before being parsed.
                    if (step.syntaxRootNode != null) {
                        List<ObjectExpression> allExpressions = step.syntaxRootNode.getAllObjectExpressions();
                        for (int i = 0; i < allExpressions.size(); i++) {
                            ObjectExpression booleanExpression = allExpressions.get(i);
                            booleanExpression.evaluatedMetaClass = metaClassCast;
                            booleanExpression.evaluatedMetaClassId = IClassUtils.getMetaClassId(metaClassCast);
                            if (!reparse(booleanExpression)) {
                                stepFailed = true;
                            }
                        }
                    }
                    if (stepFailed) {
                        return false;
                    }
                    // parseLHS continues with the text left after the stopped segment.
                    if (!parseLHS(objectExpr, metaClassCast)) {
                        return false;
                    }
                }
            }
            // Condition operands of all steps are parsed again, so any that failed earlier on an
            // unloaded class get another attempt. One failure does not stop the others from being
            // tried.
            boolean stepFailed = false;
            for (int i = 0; i < objectExpr.steps.size(); i++) {
                Step step = objectExpr.steps.get(i);
                if (step.syntaxRootNode != null) {
                    List<ObjectExpression> allExpressions = step.syntaxRootNode.getAllObjectExpressions();
                    for (int j = 0; j < allExpressions.size(); j++) {
                        if (!reparse(allExpressions.get(j))) {
                            stepFailed = true;
                        }
                    }
                }
            }
            return !stepFailed;
        }

        /**
         * Turns unscannedLhs into Steps, one segment per pass of the outer loop, starting at the
         * given class. Each pass scans one segment, builds its condition tree, resolves the name
         * and moves the current class to the property's type or cast. It returns false when a
         * condition cannot be parsed yet, or when parsing stops at an unloaded cast with the rest
         * kept in unscannedLhs. It throws for unknown properties, bad indexes and failed casts.
         */
        private boolean parseLHS(ObjectExpression objectExpr, IClass metaClass) {
            String expression = objectExpr.unscannedLhs;

            IProperty propertyCheck = null;            
            IClass lastMetaClass = metaClass;
            String metaClassName = null;
            String collectionIndex = null;
            
            int slashIndex = 0;
            Stack<SyntaxTreeNode> syntaxTreeNodes = new Stack<SyntaxTreeNode>();
            Stack<Integer> lastPositions = new Stack<Integer>();
            
            boolean stepFailed = false;            
            // slashIndex is the start of the current segment; each pass sets it to just past the /
            // that ended the segment.
            do {
                int booleanExprCounter = 0;
                boolean quoteStarted = false;
                int firstBracket = -1;
                int lastBracket = -1;
                int newSlashIndex = -1;
                // Both stacks are rebuilt per segment: syntaxTreeNodes holds the open bracket and
                // brace nodes, and lastPositions holds where the current operand's text began.
                syntaxTreeNodes.clear();
                lastPositions.clear();

                SyntaxTreeNode rootNode = null;
                SyntaxTreeNode childNode = null;
                SyntaxTreeNode syntaxNode = null;
                
                for (int i = slashIndex; i < expression.length(); i++) {
                    char ch = expression.charAt(i);                    
                    // A quote as the segment's first character does not toggle, so brackets after
                    // it are still seen.
                    if (ch == DOUBLE_QUOTE && i > slashIndex && expression.charAt(i - 1) != BACKWARD_SLASH) {
                        quoteStarted = !quoteStarted;
                    }
                    // Only the outermost bracket starts a tree; nested brackets only raise the
                    // depth, and their text ends up inside one operand for that operand's own
                    // parse.
                    if (ch == OPEN_BRACKET && !quoteStarted) {
                        booleanExprCounter++;
                        if (booleanExprCounter == 1) {
                            lastPositions.push(i);
                            rootNode = new SyntaxTreeNode();
                            syntaxTreeNodes.push(rootNode);
                            firstBracket = i;
                        }
                    } else if (ch == FLOWER_OPEN && !quoteStarted && booleanExprCounter == 1) {
                        //TODO: check the previous node is an AND
                        childNode = new SyntaxTreeNode();
                        // A brace opens a child group under the innermost open node, and its
                        // position replaces the enclosing operand start.
                        syntaxTreeNodes.peek().addChildNode(childNode);
                        syntaxTreeNodes.push(childNode);
                        //pop the current top level
                        lastPositions.pop();
                        lastPositions.push(i);
                    } else if (ch == FLOWER_CLOSE && !quoteStarted && booleanExprCounter == 1) {
                        // Closing a brace ends the group's last operand. A group with no operator
                        // becomes a single EXPRESSION leaf; a group already marked AND or OR gets
                        // the last operand as another leaf.
                        if (lastPositions.size() > 0) {
                            childNode = syntaxTreeNodes.pop();

                            Integer lastPosition = lastPositions.pop();
                            if (childNode.nodeType == NodeType.UNDETERMINED) {
                                if (childNode.hasChildren()) {
                                    childNode.nodeType = NodeType.OR;
                                } else {
                                    childNode.nodeType = NodeType.EXPRESSION;
            
                                    ObjectExpression conditionExpr = new ObjectExpression();
                                    conditionExpr.unscannedLhs = expression.substring(lastPosition.intValue() + 1, i);                            
                                    sliceExpression(conditionExpr);
                                    childNode.expression = conditionExpr;                             
                                }
                            } else {
                                syntaxNode = new SyntaxTreeNode();
                                syntaxNode.nodeType = NodeType.EXPRESSION;
        
                                ObjectExpression conditionExpr = new ObjectExpression();
                                conditionExpr.unscannedLhs = expression.substring(lastPosition.intValue() + 1, i);                            
                                sliceExpression(conditionExpr);
                                syntaxNode.expression = conditionExpr;                             
                                childNode.addChildNode(syntaxNode);
                            }
                        }
                    } else if (ch == CLOSE_BRACKET && !quoteStarted) {
                        // Only the bracket that brings the depth back to 0 closes the condition;
                        // inner ones just lower it.
                        booleanExprCounter--;
                        if (booleanExprCounter == 0) {
                            // Marks that the condition was closed, so the property name is taken
                            // from before the first bracket.
                            lastBracket = i;
                            if (lastPositions.size() > 0) {
                                childNode = syntaxTreeNodes.pop();

                                Integer lastPosition = lastPositions.pop();
                                // Same rule as for a closing brace, applied to the root node. For
                                // example, [a=1] gives a root that is itself the leaf a=1, while
                                // [a=1 & b=2] gives an AND root with two leaves.
                                if (childNode.nodeType == NodeType.UNDETERMINED) {
                                    if (childNode.hasChildren()) {
                                        childNode.nodeType = NodeType.OR;
                                    } else {
                                        childNode.nodeType = NodeType.EXPRESSION;
                
                                        ObjectExpression conditionExpr = new ObjectExpression();
                                        conditionExpr.unscannedLhs = expression.substring(lastPosition.intValue() + 1, i);                            
                                        sliceExpression(conditionExpr);
                                        childNode.expression = conditionExpr;                             
                                    }
                                } else {
                                    syntaxNode = new SyntaxTreeNode();
                                    syntaxNode.nodeType = NodeType.EXPRESSION;
            
                                    ObjectExpression conditionExpr = new ObjectExpression();
                                    conditionExpr.unscannedLhs = expression.substring(lastPosition.intValue() + 1, i);                            
                                    sliceExpression(conditionExpr);
                                    syntaxNode.expression = conditionExpr;                             
                                    childNode.addChildNode(syntaxNode);
                                }
                            }
                        }
                    } else if (ch == FORWARD_SLASH && booleanExprCounter == 0) {
                        // The first / outside any bracket ends this segment; the rest is scanned
                        // in the next pass.
                        newSlashIndex = i;
                        break;
                    } else if (ch == AMPERSAND && !quoteStarted && booleanExprCounter == 1) {
                        // The innermost open node becomes AND and the text since the last operand
                        // start becomes a leaf. After a closing brace the start position has
                        // already been taken, so no empty leaf is made. For example, [{a=1 | b=2}
                        // & c=3] gives an AND root holding an OR group and the leaf c=3.
                        childNode = syntaxTreeNodes.peek();
                        childNode.nodeType = NodeType.AND;
                        if (lastPositions.size() > 0) {
                            Integer lastPosition = lastPositions.pop();
                            syntaxNode = new SyntaxTreeNode();
                            syntaxNode.nodeType = NodeType.EXPRESSION;
    
                            ObjectExpression conditionExpr = new ObjectExpression();
                            conditionExpr.unscannedLhs = expression.substring(lastPosition.intValue() + 1, i);                            
                            sliceExpression(conditionExpr);
                            syntaxNode.expression = conditionExpr;
                            childNode.addChildNode(syntaxNode);
                        }
                        // The operator's position becomes the start of the next operand.
                        lastPositions.push(i);
                    } else if (ch == OR && !quoteStarted && booleanExprCounter == 1) {
                        // Same as for &, but marks the node OR; a later & in the same group
                        // overwrites the type, since only one is kept.
                        childNode = syntaxTreeNodes.peek();
                        childNode.nodeType = NodeType.OR;
                        if (lastPositions.size() > 0) {
                            Integer lastPosition = lastPositions.pop();
                            syntaxNode = new SyntaxTreeNode();
                            syntaxNode.nodeType = NodeType.EXPRESSION;
    
                            ObjectExpression conditionExpr = new ObjectExpression();
                            conditionExpr.unscannedLhs = expression.substring(lastPosition.intValue() + 1, i);                            
                            sliceExpression(conditionExpr);
                            syntaxNode.expression = conditionExpr;
                            childNode.addChildNode(syntaxNode);
                        }
                        lastPositions.push(i);
                    }
                }

                String propertyName;
                // With a closed condition the name is the text before the first bracket, so
                // anything between ] and the next / is not used.
                if (firstBracket != -1 && lastBracket != -1) {
                    propertyName = expression.substring(slashIndex, firstBracket);
                } else if (newSlashIndex >= 0) {
                    propertyName = expression.substring(slashIndex, newSlashIndex);
                } else {
                    propertyName = expression.substring(slashIndex);
                }
                // Past the end when this was the last segment; the outer loop also stops then.
                slashIndex = newSlashIndex == -1 ? expression.length() : newSlashIndex + 1;
                
                // A (Name) prefix is a cast. Its class name is resolved only for segments that
                // move to another object.
                int closeBracket = propertyName.indexOf(')');
                metaClassName = null;
                if (closeBracket != -1) {                    
                    metaClassName = propertyName.substring(propertyName.indexOf('(') + 1, closeBracket);
                    propertyName = propertyName.substring(closeBracket + 1);
                }
                
                // Text after @ is kept as a string and read below as * or a number.
                int atIndex = propertyName.indexOf(AT);
                collectionIndex = null;
                if (atIndex != -1) {
                    collectionIndex = propertyName.substring(atIndex + 1);
                    propertyName = propertyName.substring(0, atIndex);
                }
                
                Step step = null;
                // The reserved names below add a step without looking up a property, and they do
                // not change the current class.
                if (propertyName.equals(METACLASS)) {
                    //parse as a $metaClass
                    step = new Step();
                    if (objectExpr.steps == null) {
                        objectExpr.steps = new ArrayList<Step>(4);
                    }
                    objectExpr.steps.add(step);
                    // The reserved steps are stored with index 0, which marks them as indexed in
                    // hasCollectionIndex and toString.
                    step.collectionIndex = 0;
                    step.propertyType = PropertyType.METACLASS_PROPERTY;
                    
                } else if (propertyName.equals(SIZE)) {
                    //parse as a $size
                    step = new Step();
                    if (objectExpr.steps == null) {
                        objectExpr.steps = new ArrayList<Step>(4);
                    }
                    objectExpr.steps.add(step);
                    step.collectionIndex = 0;
                    step.propertyType = PropertyType.SIZE_PROPERTY;
                    
                } else if (propertyName.equals(CONTAINER)) {
                    // parse as a $container
                    step = new Step();
                    // The container steps do not accept an @ suffix.
                    if (collectionIndex != null) {
                        throw new IllegalExpressionException(objectExpr.unscannedLhs);
                    }
                    if (objectExpr.steps == null) {
                        objectExpr.steps = new ArrayList<Step>(4);
                    }
                    objectExpr.steps.add(step);
                    step.collectionIndex = 0;
                    step.propertyType = PropertyType.CONTAINER_PROPERTY;
                    // Cleared so the type step below does not take the type of an earlier property
                    // for a container step.
                    propertyCheck = null;
                    
                } else if (propertyName.equals(FIRSTCLASS_CONTAINER)) {
                    // parse as a $fcContainer
                    step = new Step();
                    if (collectionIndex != null) {
                        throw new IllegalExpressionException(objectExpr.unscannedLhs);
                    }
                    if (objectExpr.steps == null) {
                        objectExpr.steps = new ArrayList<Step>(4);
                    }
                    objectExpr.steps.add(step);
                    step.collectionIndex = 0;
                    step.propertyType = PropertyType.FIRSTCLASS_CONTAINER_PROPERTY;
                    propertyCheck = null;
                    
                } else if (propertyName.equals(ID)) {
                    // parse as an $id
                    step = new Step();
                    if (objectExpr.steps == null) {
                        objectExpr.steps = new ArrayList<Step>(4);
                    }
                    objectExpr.steps.add(step);
                    step.collectionIndex = 0;
                    step.propertyType = PropertyType.ID_PROPERTY;
                    
                } else if (propertyName.equals(IDENTITY)) {
                    // parse as an $identity
                    step = new Step();
                    if (objectExpr.steps == null) {
                        objectExpr.steps = new ArrayList<Step>(4);
                    }
                    objectExpr.steps.add(step);
                    step.collectionIndex = 0;
                    step.propertyType = PropertyType.IDENTITY_PROPERTY;
                    
                } else {
                    // A lone "." refers to the object itself and may only be the first segment;
                    // anywhere later IllegalExpressionException is thrown.
                    if (propertyName.length() == 1 && propertyName.charAt(0) == DOT) {
                        if (objectExpr.steps != null && objectExpr.steps.size() > 0) {
                            // TODO; handle roots with self-references?
                            throw new IllegalExpressionException(objectExpr.unscannedLhs);
                        }
                        propertyCheck = null;
                        step = new Step();
                        step.propertyType = PropertyType.SELF_REFERENCE;
                        // An index on "." only has an effect when the object being evaluated is a
                        // list. A non-numeric index makes Integer.parseInt throw
                        // NumberFormatException.
                        if (collectionIndex != null && collectionIndex.length() > 0) {
                            if (collectionIndex.charAt(0) == STAR) {
                                step.collectionIndex = -2;
                            } else {
                                step.collectionIndex = Integer.parseInt(collectionIndex);
                            }
                        } else {
                            step.collectionIndex = -1;
                        }                        
                    } else {
                        // lookup property
                        propertyCheck = IClassUtils.getProperty(lastMetaClass, propertyName);
                        // Unknown names throw at once; a primitive or enum property followed by
                        // another segment is rejected, since no further property can be read from
                        // it.
                        if (propertyCheck == null) {
                            throw new MetaPropertyNotFoundException(propertyName);                    
                        } else if ((propertyCheck.isPrimitive() || propertyCheck.isEnum()) && newSlashIndex > 0) {
                            throw new IllegalExpressionException(objectExpr.unscannedLhs);
                        }                    
                        step = new Step();
                        // An @ suffix on a non-collection property is refused; a bare @ with
                        // nothing after it counts as no index.
                        if (collectionIndex != null && collectionIndex.length() > 0) {
                            if (!propertyCheck.isCollection()) {
                                throw new IllegalExpressionException(objectExpr.unscannedLhs);
                            }
                            if (collectionIndex.charAt(0) == STAR) {
                                step.collectionIndex = -2;
                            } else {
                                step.collectionIndex = Integer.parseInt(collectionIndex);
                            }
                        } else {
                            step.collectionIndex = -1;
                        }                        
                        step.property = propertyCheck;
                        step.propertyType = PropertyType.MODELLED_PROPERTY;
                    }
                    if (objectExpr.steps == null) {
                        objectExpr.steps = new ArrayList<Step>(4);
                    }
                    objectExpr.steps.add(step);
                }
                // Only these kinds move to another object, so only they take a condition, a cast
                // and a new current class.
                if (step.propertyType == PropertyType.SELF_REFERENCE || step.propertyType == PropertyType.MODELLED_PROPERTY || 
                        step.propertyType == PropertyType.CONTAINER_PROPERTY || step.propertyType == PropertyType.FIRSTCLASS_CONTAINER_PROPERTY) {

                    // The condition tree built during this segment's scan is attached to its step.
                    if (rootNode != null) {
                        step.syntaxRootNode = rootNode;
                    }
                    
                    // The cast class is looked up by name; when it is not loaded, parsing of the
                    // remaining segments is postponed.
                    if (metaClassName != null) {
                        step.metaClassId = IClassUtils.getMetaClassId(metaClassName);
                        if (!IClassUtils.isMetaClassLoaded(step.metaClassId)) {                        
                            // With more segments after the cast, the rest of the text is kept and
                            // false is returned; reparse later resumes from this step's cast
                            // class.
                            if (newSlashIndex > 0) {
                                objectExpr.unscannedLhs = expression.substring(slashIndex);
                                return false;
                            }
                            // With the cast as the last segment, the step is kept as is. It only
                            // counts as failed when it has a condition. That condition gets the
                            // cast class's id, so a later reparse resolves it once the class loads.
                            if (step.syntaxRootNode != null) {
                                List<ObjectExpression> allObjectExpressions = step.syntaxRootNode.getAllObjectExpressions();
                                for (int j = 0; j < allObjectExpressions.size(); j++) {
                                    allObjectExpressions.get(j).evaluatedMetaClassId = step.metaClassId;
                                }
                                stepFailed = true;
                            }
                            objectExpr.unscannedLhs = null;
                            return !stepFailed;
                        }
                    }

                    // The self reference keeps the class this call started with, which is the
                    // context class because "." is only allowed first; a container step has no
                    // declared type here.
                    Object nextType = null;
                    if (step.propertyType == PropertyType.SELF_REFERENCE) {
                        nextType = metaClass;
                    } else if (propertyCheck != null) {
                        nextType = propertyCheck.getType();
                    }                    
                    // Without a cast, a non-class type such as a primitive leaves the current
                    // class as it was.
                    if (metaClassName == null) {
                        if (nextType instanceof IClass) {                        
                            lastMetaClass = (IClass) nextType;                            
                        }
                    } else {
                        lastMetaClass = IClassUtils.getMetaClass(metaClassName);                    
                        //TODO check against the overridden property ...
                        if (!IClassUtils.isSameOrAncestorMetaClass(lastMetaClass, (IClass) nextType)) {
                            // A cast class that is neither the declared type nor derived from it
                            // is refused with MetaClassCastException.
                            throw new MetaClassCastException(lastMetaClass.getQualifiedName(), ((IType) nextType).getQualifiedName());
                        }
                    }

                    // Each condition operand is bound to the class of the objects it will be
                    // tested on and parsed now. A failure is recorded but later segments are still
                    // parsed.
                    if (step.syntaxRootNode != null) {
                        List<ObjectExpression> allObjectExpressions = step.syntaxRootNode.getAllObjectExpressions();
                        for (int j = 0; j < allObjectExpressions.size(); j++) {
                            ObjectExpression booleanExpr = allObjectExpressions.get(j);
                            booleanExpr.evaluatedMetaClass = lastMetaClass;
                            booleanExpr.evaluatedMetaClassId = IClassUtils.getMetaClassId(lastMetaClass);                            
                            if (!reparse(booleanExpr)) {
                                stepFailed = true;
                            }
                        }
                    }
                }
                // No / ended this segment, so it was the last.
                if (newSlashIndex == -1) {
                    break;
                }
            } while (true);

            // Null marks the expression as fully parsed, so reparse will not call parseLHS for it
            // again.
            objectExpr.unscannedLhs = null;

            return !stepFailed;
        }

        /**
         * Returns Boolean.FALSE rather than null when the object does not fit or the expression
         * cannot be parsed yet, even for expressions without a comparison.
         */
        @Override
        public Object evaluate(Object object) {
            if (!canEvaluate(object)) {
                return Boolean.FALSE;
            }  
            return evaluate(object, this.rootExpr);
        }

        /**
         * Evaluates a root or condition expression from its first step.
         */
        public Object evaluate(Object object, ObjectExpression objectExpr) {
            return evaluateInternal(object, objectExpr, 0);
        }

        //TODO: throw exception in case the returned objects are of different meta type ...?
        boolean evaluateSyntaxTree(Object object, SyntaxTreeNode rootTreeNode) {
            // A leaf is true when its expression gives anything other than null or Boolean.FALSE.
            // A leaf without a comparison therefore tests that the path reaches a value.
            if (rootTreeNode.expression != null) {
                Object result = evaluate(object, rootTreeNode.expression);
                if (result == null || result instanceof Boolean && result.equals(Boolean.FALSE)) {
                    return false;
                } else {
                    return true;
                }
            }

            // AND stops at the first false child and OR at the first true one; a node of any other
            // type counts as false.
            if (rootTreeNode.nodeType == NodeType.AND) {
                for (int i = 0; i < rootTreeNode.childNodes.size(); i++) {
                    Object result = evaluateSyntaxTree(object, rootTreeNode.childNodes.get(i));
                    if (result == null || result instanceof Boolean && result.equals(Boolean.FALSE)) {
                        return false;
                    }
                }
                return true;

            } else if (rootTreeNode.nodeType == NodeType.OR) {

                for (int i = 0; i < rootTreeNode.childNodes.size(); i++) {
                    Object result = evaluateSyntaxTree(object, rootTreeNode.childNodes.get(i));
                    if (!(result == null || (result instanceof Boolean && result.equals(Boolean.FALSE)))) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        /**
         * Walks the steps from stepCount, replacing traverseObject with the value each step
         * reaches, then applies the comparison if there is one. A missing value usually ends the
         * walk with null, while a failing condition on a single value gives Boolean.FALSE. For
         * example, items@1/name on an object with two items returns the second item's name.
         */
        private Object evaluateInternal(Object object, ObjectExpression objectExpr, int stepCount) {
            Object traverseObject = object;
            IClass metaClass = null;
            IClass propertyMetaClass = null;
            Object propertyValue = null;

            // stepCount is above 0 only in the recursion for @*, which continues with the steps
            // after the spanning one.
            for (int i = stepCount; i < objectExpr.steps.size(); i++) {
                Step step = objectExpr.steps.get(i);
                if (step.propertyType == PropertyType.MODELLED_PROPERTY || step.propertyType == PropertyType.SELF_REFERENCE || 
                        step.propertyType == PropertyType.CONTAINER_PROPERTY || step.propertyType == PropertyType.FIRSTCLASS_CONTAINER_PROPERTY) {

                    // Each kind of step yields propertyValue from the current object; an empty
                    // collection property is not read at all and counts as null.
                    if (step.propertyType == PropertyType.SELF_REFERENCE) {
                        propertyValue = traverseObject;

                    } else if (step.propertyType == PropertyType.CONTAINER_PROPERTY) {
                        propertyValue = ObjectUtils.getModelledParentObject(traverseObject);
                        
                    } else if (step.propertyType == PropertyType.FIRSTCLASS_CONTAINER_PROPERTY) {
                        propertyValue = ObjectUtils.getParentObject(traverseObject);

                    } else if (IClassUtils.isCollection(step.property) && !ObjectUtils.hasItems(traverseObject, step.property)) {
                        propertyValue = null;

                    } else {
                        propertyValue = ObjectUtils.getPropertyValue(traverseObject, step.property);
                    }
                    
                    // A null on the last step is compared or returned as null. Earlier, it ends
                    // the walk unless the next step is $size, which then counts it as 0.
                    if (propertyValue == null) {
                        if (i == objectExpr.steps.size() - 1) {
                            traverseObject = null;
                            break;
                        } else {
                            if (step.syntaxRootNode != null || i >= objectExpr.steps.size() - 1 || objectExpr.steps.get(i + 1).propertyType != PropertyType.SIZE_PROPERTY) {
                                return null;
                            } else {
                                traverseObject = null;
                            }
                        }                    
                    } else {
                        // An @n index picks one element; an index past the end gives null, so
                        // items@5 on three items yields null.
                        if ((step.propertyType == PropertyType.SELF_REFERENCE && propertyValue instanceof List) || 
                                (step.propertyType == PropertyType.MODELLED_PROPERTY && step.property.isCollection())) { 
                            if (step.collectionIndex >= 0) {
                                List valueList = (List) propertyValue;
                                if (step.collectionIndex < valueList.size()) {
                                    propertyValue = valueList.get(step.collectionIndex);
                                } else {
                                    return null;
                                }
                            }
                        }

                        boolean conditionEvaluated = false;
                        // Without a cast, a collection without an index is narrowed by its
                        // condition or kept whole.
                        if (step.metaClassId == 0) {
                            if ((step.propertyType == PropertyType.SELF_REFERENCE && propertyValue instanceof List) ||
                                    (step.propertyType == PropertyType.MODELLED_PROPERTY  && step.property.isCollection())) {
                                if (!step.hasCollectionIndex()) {
                                    List valueList = (List) propertyValue;
                                    // An empty list ends the walk with null, before any condition
                                    // or $size is applied.
                                    if (valueList.size() == 0) {
                                        return null;
                                    }
                                    // With a condition, the first element that passes is taken, or
                                    // every passing one for @*; when none pass the result is null.
                                    if (step.syntaxRootNode != null) {
                                        boolean found = false;
                                        if (step.spansCollection()) {
                                            propertyValue = new ArrayList<Object>(4);
                                        }                                        
                                        for (int j = 0; j < valueList.size(); j++) {
                                            Object value = valueList.get(j);                                            
                                            boolean matches = evaluateSyntaxTree(value, step.syntaxRootNode);
                                            if (matches) {
                                                conditionEvaluated = true;
                                                found = true;
                                                if (!step.spansCollection()) {
                                                    propertyValue = value;
                                                    break;
                                                } else {
                                                    ((List) propertyValue).add(value);
                                                }
                                            }
                                        }
                                        if (!found) {
                                            return null;
                                        }
                                    } else {
                                        // Without a condition, the whole list is kept when $size
                                        // follows, when this is the last step, or for @*.
                                        // Otherwise only the first element is carried on, so
                                        // items/name on items x and y gives x's name.
                                        if (i < objectExpr.steps.size() - 1 && objectExpr.steps.get(i + 1).propertyType == PropertyType.SIZE_PROPERTY || 
                                                i == objectExpr.steps.size() - 1 || step.spansCollection()) {
                                            propertyValue = valueList;
                                        } else {
                                            propertyValue = valueList.get(0);
                                        }
                                    }
                                }
                            }
                        } else {
                            // With a cast, the value is null while the cast class is not loaded.
                            if (!IClassUtils.isMetaClassLoaded(step.metaClassId)) {
                                return null;
                            }  
                            metaClass = IClassUtils.getMetaClass(step.metaClassId);
                            propertyMetaClass = null;

                            // A collection without an index keeps only elements whose class passes
                            // the cast check and that match any condition. The first one is taken,
                            // or every one for @*; when none are found the result is null.
                            if ((step.propertyType == PropertyType.SELF_REFERENCE && propertyValue instanceof List) ||
                            
                                    (step.propertyType == PropertyType.MODELLED_PROPERTY  && step.property.isCollection())) {
                                if (!step.hasCollectionIndex()) {
                                    List valueList = (List) propertyValue;
                                    if (step.spansCollection()) {
                                        propertyValue = new ArrayList<Object>(4);
                                    }
                                    boolean found = false;
                                    for (int j = 0; j < valueList.size(); j++) {
                                        Object value = valueList.get(j);
                                        // Setting propertyMetaClass here tells the check below
                                        // that the cast was already applied while filtering.
                                        propertyMetaClass = ObjectUtils.getMetaClass(value);
                                        if (IClassUtils.isSameOrAncestorMetaClass(propertyMetaClass, metaClass)) {
                                            boolean matches = true;
                                            if (step.syntaxRootNode != null) {
                                                matches = evaluateSyntaxTree(value, step.syntaxRootNode);
                                            }
                                            if (matches) {
                                                found = true;
                                                conditionEvaluated = true;
                                                if (!step.spansCollection()) {
                                                    propertyValue = value;
                                                    break;
                                                } else {
                                                    ((List) propertyValue).add(value);                                                                    
                                                }
                                            }
                                        }
                                    }
                                    if (!found) {
                                        return null;
                                    }
                                }
                            }
                            
                            // A single value reached by index or by a non-collection property must
                            // itself pass the cast check, or the result is null.
                            if (propertyMetaClass == null) {
                                if (step.spansCollection()) {
                                    List valueList = (List) propertyValue;
                                    for (int j = valueList.size(); j > 0; j--) {
                                        propertyMetaClass = ObjectUtils.getMetaClass(valueList.get(j - 1));
                                        if (!IClassUtils.isSameOrAncestorMetaClass(propertyMetaClass, metaClass)) {                                        
                                            valueList.remove(j - 1);
                                        }
                                    }
                                } else {
                                    propertyMetaClass = ObjectUtils.getMetaClass(propertyValue);
                                    if (!IClassUtils.isSameOrAncestorMetaClass(propertyMetaClass, metaClass)) {
                                        return null;
                                    }
                                }
                            }
                        }

                        // Conditions already applied while filtering a list are not applied again.
                        // For a single value a failing condition gives Boolean.FALSE, not null.
                        if (!conditionEvaluated) {
                            if (step.syntaxRootNode != null && !evaluateSyntaxTree(propertyValue, step.syntaxRootNode)) {
                                return Boolean.FALSE;
                            }
                        }
                        
                        traverseObject = propertyValue;
                        // For `@*` followed by anything but $size, the remaining steps run once
                        // per element starting at i + 1. List results are flattened into one list,
                        // and the loop ends because the recursion has done the rest. With a
                        // right-hand side each element's result is already the comparison, so the
                        // expression is true when it holds for any element.
                        if (traverseObject instanceof List && step.spansCollection()) {
                            // $size after @* is left to the normal $size step, which counts the
                            // collected list.
                            Step nextStep = i < objectExpr.steps.size() - 1 ? objectExpr.steps.get(i + 1) : null;
                            if (nextStep != null && nextStep.propertyType != PropertyType.SIZE_PROPERTY) {
                                List<Object> listResult = new ArrayList<Object>(4);
                                List<Object> traverseObjects = (List<Object>) traverseObject;
                                for (int j = 0; j < traverseObjects.size(); j++) {
                                    Object result = evaluateInternal(traverseObjects.get(j), objectExpr, i + 1);
                                    if (result != null || i >= objectExpr.steps.size() - 2) {
                                        if (result instanceof List) {
                                            listResult.addAll((List<Object>) result);
                                        } else {
                                            listResult.add(result);
                                        }
                                    }
                                }
                                // Each element's result is already a Boolean here, because the
                                // recursive call applies the same comparison.
                                if (objectExpr.rhs != null) {
                                    return Boolean.valueOf(listResult.contains(Boolean.TRUE));
                                }
                                traverseObject = listResult;
                                break;
                            }
                        }
                    }
                } else if (step.propertyType == PropertyType.METACLASS_PROPERTY) {
                    // $metaClass, $id, $identity and $size all end the walk, so steps after them
                    // are never evaluated.
                    traverseObject = ObjectUtils.getMetaClass(traverseObject);
                    break;
                    
                } else if (step.propertyType == PropertyType.ID_PROPERTY) {
                    traverseObject = ObjectUtils.getObjectId(traverseObject);
                    break;

                } else if (step.propertyType == PropertyType.IDENTITY_PROPERTY) {
                    traverseObject = ObjectUtils.getIdentity(traverseObject, true);
                    break;

                } else if (step.propertyType == PropertyType.SIZE_PROPERTY) {
                    // A list gives its element count; any other value counts as one and null as
                    // zero, so $size after a missing value gives 0.
                    if (traverseObject instanceof List) {
                        traverseObject = ((List) traverseObject).size();
                    } else {
                        traverseObject = traverseObject == null ? Integer.valueOf(0) : Integer.valueOf(1);
                    }
                    break;
                }
            }
            // The comparison is made on whatever value the walk ended with.
            if (objectExpr.rhs != null) {
                if (objectExpr.isNull) {
                    // The null literal checks presence: = null is true for a missing value and !=
                    // null for a present one.
                    return (traverseObject == null && objectExpr.operatorType == OperatorType.EQUAL_TO) || 
                            (traverseObject != null && objectExpr.operatorType == OperatorType.NOT_EQUAL_TO);
                } else if (traverseObject == null) {
                    return Boolean.FALSE;
                } else {
                    // Classes compare by qualified name, other values by toString; so $size=3
                    // holds when the count is 3, and a list compares as its printed form.
                    String value = traverseObject instanceof IClass ? ((IClass) traverseObject).getQualifiedName() : traverseObject.toString();
                    return objectExpr.rhs.equals(value) == (objectExpr.operatorType == OperatorType.EQUAL_TO);
                }
            } else {
                return traverseObject;
            }
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof ObjectExpressionEvaluatorImpl)) {
                return false;
            } else {
                ObjectExpressionEvaluatorImpl evaluatorImpl = (ObjectExpressionEvaluatorImpl) object;
                if (this.rootExpr != null && evaluatorImpl.rootExpr == null) {
                    
                }

            }
            return false;
        }
        
        /**
         * Prints the parsed expression, including any text not yet parsed, or null before parse
         * has run.
         */
        @Override
        public String toString() {            
            if (this.rootExpr != null) {
                return this.rootExpr.toString();
            } else {
                return null;
            }
        }
    }
    
    public ObjectExpressionParserImpl() {}    
    
    @Override
    public ObjectExpressionEvaluator parse(String expression, int metaClassId) {
        // The result of the evaluator's own parse is ignored: an expression that cannot be fully
        // parsed yet is still returned, and it completes on later calls once its classes are
        // loaded.
        ObjectExpressionEvaluatorImpl evaluator = new ObjectExpressionEvaluatorImpl();
        evaluator.parse(expression, metaClassId);
        return evaluator;
    }

    @Override
    public ObjectExpressionEvaluator parse(String expression, IClass metaClass) {
        ObjectExpressionEvaluatorImpl evaluator = new ObjectExpressionEvaluatorImpl();
        // Same as parsing by id, with the id taken from the given class.
        evaluator.parse(expression, IClassUtils.getMetaClassId(metaClass));
        return evaluator;
    }
}
