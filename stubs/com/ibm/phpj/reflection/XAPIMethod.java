/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.reflection;

import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.types.XAPIObject;

/** A method (or constructor) of a PHP class; its body is Java code given by the class definition. */
public class XAPIMethod {

    /** What runs when the method is invoked on an object. */
    public interface Body {
        void invoke(XAPIObject object, RuntimeContext context);
    }

    private final String name;
    private final XAPIArgument[] arguments;
    private final Body body;

    public XAPIMethod(String name, int argumentCount, Body body) {
        this.name = name;
        this.arguments = new XAPIArgument[argumentCount];
        for (int i = 0; i < argumentCount; i++) {
            arguments[i] = new XAPIArgument();
        }
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public XAPIArgument[] getArguments() {
        return arguments;
    }

    public void invoke(XAPIObject object, RuntimeContext context) {
        body.invoke(object, context);
    }
}
