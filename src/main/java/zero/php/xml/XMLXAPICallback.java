package zero.php.xml;

import com.ibm.phpj.reflection.ClassInformation;
import com.ibm.phpj.xapi.ObjectClassService;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.types.XAPIObject;

import org.w3c.dom.Node;

/** Gives PHP a DOM node of the global context as an object of the class XMLNode, the node as its native object. */
public class XMLXAPICallback {
    private static final String PHP_CLASS_NAME = "XMLNode";

    private final Node node;
    private final RuntimeServices runtimeServices;

    public XMLXAPICallback(Node node, RuntimeServices runtimeServices) {
        this.node = node;
        this.runtimeServices = runtimeServices;
    }

    public Object getDynamicObject() {
        ObjectClassService classes = runtimeServices.getObjectClassService();
        if (!classes.isClassDefined(PHP_CLASS_NAME)) {
            classes.registerClass(new ClassInformation(PHP_CLASS_NAME), null, null, null);
        }
        XAPIObject object = classes.createObject(classes.getXAPIClass(PHP_CLASS_NAME));
        object.setNativeObject(node);
        return object;
    }
}
