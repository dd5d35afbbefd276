/*
 * Exposes a native Type to PHP scripts through the XAPI object callbacks, under the PHP class name
 * ZRMType. A PHP method call reaches onInvokeMethod, which matches the method name and reads the
 * arguments from the RuntimeContext. It then calls the matching Java method here and sets that
 * method's result as the PHP return value. Those methods turn PHP arrays into Java maps and lists,
 * mostly through ObjectUtils, call the same-named operation on the Type, and copy list and map
 * results back into new XAPIArrays. All of them read the nativeType field, which only
 * onInvokeMethod assigns, so they act on the object of the most recent dispatched call.
 */
package zero.resource.php;

import com.ibm.phpj.reflection.XAPIObjectCallbacksBaseImpl;
import com.ibm.phpj.reflection.XAPIVisibility;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.XAPIErrorType;
import com.ibm.phpj.xapi.annotations.XAPIClass;
import com.ibm.phpj.xapi.annotations.XAPIMethod;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValue;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import zero.resource.Collection;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.exceptions.ValidationException;
import zero.resource.php.utils.ErrorHandler;
import zero.resource.php.utils.ObjectUtils;

/**
 * PHP scripts refer to this class by the name given here, and it matches PHP_CLASS_NAME used in
 * error messages.
 */
@XAPIClass(name = "ZRMType")
public class ZRMType extends XAPIObjectCallbacksBaseImpl {
    /**
     * Used both as the logger name and as the class argument of every entry and exit trace call.
     */
    private static final String CLASS_NAME = ZRMType.class.getCanonicalName();
    /**
     * Passed with the method name when an unknown method is reported as PHP_METHOD_DNE.
     */
    private static final String PHP_CLASS_NAME = "ZRMType";
    /**
     * The resource bundle attached here supplies the message text that list() passes to
     * raiseError.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.php.p8.sapi.messages");
    /**
     * Used as a message key looked up in the logger's resource bundle, not as literal text.
     */
    private static final String XAPIARRAY_CREATE_ERROR = "Error creating XAPIArray";

    /**
     * Supplies the variable service that creates result arrays and the error service that raises
     * warnings, and is passed to every ObjectUtils conversion.
     */
    private RuntimeServices runtimeServices;
    /**
     * Not set by the constructor; onInvokeMethod overwrites it at the start of each call, and
     * every public method below reads it.
     */
    private Type nativeType;

    //Constructor
    public ZRMType (RuntimeServices rts) {
        // Only the services are kept here; no Type exists until PHP constructs an object or a
        // method is dispatched.
        this.runtimeServices = rts;
    }

    /**
     * A PHP constructor call gets a fresh Type as its return value; onGetField and onInvokeMethod
     * later cast the instance's native object back to Type.
     */
    public void onInvokeUndefinedConstructor(XAPIObject objectInstance, RuntimeContext runtimeContext) {
        ErrorHandler.logEntering(CLASS_NAME, "onInvokeUndefinedConstructor");
        runtimeContext.setReturnValue(new Type());
        ErrorHandler.logExiting(CLASS_NAME, "onInvokeUndefinedConstructor");
    }

    /**
     * A PHP property read is passed to Type.propertyMissing with the field name, and the result is
     * cast to Collection, so this expects a Collection or null back. Unlike onInvokeMethod, this
     * does not update nativeType.
     */
    public Object onGetField (XAPIObject objectInstance, String fieldName) {
        ErrorHandler.logEntering(CLASS_NAME, "onGetField");
        Type t = (Type) objectInstance.getNativeObject();
        Collection col = (Collection) t.propertyMissing(fieldName);
        ErrorHandler.logExiting(CLASS_NAME, "onGetField");
        return col;
    }

    /**
     * Dispatches a PHP method call by exact, case-sensitive name. Each branch pulls arguments by
     * position from the context, so a PHP call must pass them in the order read here.
     */
    public void onInvokeMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext) {
        ErrorHandler.logEntering(CLASS_NAME, "onInvokeMethod");

        // Assigned before any branch so that the helper methods below, which take no Type
        // parameter, work on this PHP object's native Type.
        nativeType = (Type) objectInstance.getNativeObject();
        // Only the list branch looks at the argument count; it decides between the no-argument and
        // the filtered overload.
        int numArgs = runtimeContext.countArguments();

        if (methodName.equals("create")) {
            XAPIObject x = runtimeContext.getObjectArgument(0);
            runtimeContext.setReturnValue(create(x));
        }
        else if (methodName.equals("createFromArray")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(create(x));
        }
        else if (methodName.equals("delete")) {
            XAPIValue x = runtimeContext.getValueArgument(0);
            runtimeContext.setReturnValue(delete(x));
        }
        else if (methodName.equals("exclude")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(exclude(x));
        }
        else if (methodName.equals("filter")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(filter(x));
        }
        else if (methodName.equals("fromJson")) {
            // fromJson reads two string arguments, the type name first and the JSON text second,
            // and does not use nativeType.
            XAPIString typeName = runtimeContext.getStringArgument(0);
            XAPIString json = runtimeContext.getStringArgument(1);
            runtimeContext.setReturnValue(fromJson(typeName, json));
        }
        else if (methodName.equals("getCalculatedFields")) {
            runtimeContext.setReturnValue(getCalculatedFields());
        }
        else if (methodName.equals("getCalculatedTypeFields")) {
            runtimeContext.setReturnValue(getCalculatedTypeFields());
        }
        else if (methodName.equals("getDbTable")) {
           runtimeContext.setReturnValue(getDbTable());
        }
        else if (methodName.equals("getMetaFields")) {
            runtimeContext.setReturnValue(getMetaFields());
        }
        else if (methodName.equals("getOrderBy")) {
            runtimeContext.setReturnValue(getOrderBy());
        }
        else if (methodName.equals("getTypeName")) {
            runtimeContext.setReturnValue(getTypeName());
        }
        else if (methodName.equals("in")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(in(x));
        }
        else if (methodName.equals("limit")) {
            XAPIValue xStart = runtimeContext.getValueArgument(0);
            XAPIValue xCount = runtimeContext.getValueArgument(1);
            runtimeContext.setReturnValue(limit(xStart, xCount));
        }
        else if (methodName.equals("list")) {
            // With zero arguments every member is listed, and with one the array is treated as
            // filter arguments; any other count sets no return value.
            if (numArgs == 0) {
                runtimeContext.setReturnValue(list());
            }
            else if (numArgs == 1) {
                XAPIArray x = runtimeContext.getArrayArgument(0);
                runtimeContext.setReturnValue(list(x));
            }
        }
        else if (methodName.equals("orderBy")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(orderBy(x));
        }
        else if (methodName.equals("retrieve")) {
            XAPIValue id = runtimeContext.getValueArgument(0);
            runtimeContext.setReturnValue(retrieve(id));
        }
        else if (methodName.equals("setCalculatedFields")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            setCalculatedFields(x);
        }
        else if (methodName.equals("setCalculatedTypeFields")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            setCalculatedTypeFields(x);
        }
        else if (methodName.equals("setDbTable")) {
            XAPIString x = runtimeContext.getStringArgument(0);
            setDbTable(x);
        }
        else if (methodName.equals("setOrderBy")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            setOrderBy(x);
        }
        else if (methodName.equals("setTypeName")) {
            XAPIString x = runtimeContext.getStringArgument(0);
            setTypeName(x);
        }
        else if (methodName.equals("size")) {
            runtimeContext.setReturnValue(size());
        }
        else if (methodName.equals("toString")) {
            // toString and __toString both end up in nativeType.toString(), so PHP string
            // conversion and an explicit toString call give the same text.
            runtimeContext.setReturnValue(toString());
        }
        else if (methodName.equals("__toString")) {
            runtimeContext.setReturnValue(__toString());
        }
        else if (methodName.equals("update")) {
            XAPIObject x = runtimeContext.getObjectArgument(0);
            runtimeContext.setReturnValue(update(x));
        }
        else if (methodName.equals("updateFromArray")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(update(x));
        }
        else {
            // An unrecognised name is reported as an error with the method and class name, and no
            // return value is set.
            ErrorHandler.logError(runtimeServices, "PHP_METHOD_DNE", methodName, PHP_CLASS_NAME);
        }

        ErrorHandler.logExiting(CLASS_NAME, "onInvokeMethod");
    }

    public void onInvokeUndefinedMethod(XAPIObject x, String methodName,
                                        RuntimeContext runtimeContext) {
        // Reports the same PHP_METHOD_DNE error as the fallback branch of onInvokeMethod.
        ErrorHandler.logError(runtimeServices, "PHP_METHOD_DNE", methodName, PHP_CLASS_NAME);
    }

    @XAPIMethod(name = "create", visibility = XAPIVisibility.Public)
    public Member create(XAPIObject member) {
        ErrorHandler.logEntering(CLASS_NAME, "create");
        try {
            return nativeType.create((Member)member.getNativeObject());
        }
        catch (ValidationException e) {
            // Formats one block per field key. For example, messages {name: [required]} produce a
            // newline, then three spaces and "name:", then six spaces and "required", each
            // followed by a newline.
            Map<String, List<String>> messages = e.getMessages();
            Set<String> keys = messages.keySet();
            String output = "\n";
            for (String key : keys) {
                output += "   " + key + ":\n";
                for (String msg : messages.get(key))
                    output += "      " + msg + "\n";
            }
            ErrorHandler.logWarning(runtimeServices, "VALIDATION_ERRORS", output);
            return null;
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "create");
        }
    }

    @XAPIMethod(name = "createFromArray", visibility = XAPIVisibility.Public)
    public Member create(XAPIArray member) {
        ErrorHandler.logEntering(CLASS_NAME, "create");
        Map<String, Object> m = ObjectUtils.XAPIArrayToStringObjectMap(runtimeServices, member);
        try {
            return nativeType.create(m);
        }
        catch (ValidationException e) {
            Map<String, List<String>> messages = e.getMessages();
            Set<String> keys = messages.keySet();
            String output = "\n";
            for (String key : keys) {
                output += "   " + key + ":\n";
                for (String msg : messages.get(key))
                    output += "      " + msg + "\n";
            }
            ErrorHandler.logWarning(runtimeServices, "VALIDATION_ERRORS", output);
            return null;
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "create");
        }
    }

    @XAPIMethod(name = "delete", visibility = XAPIVisibility.Public)
    public boolean delete(XAPIValue xid) {
        ErrorHandler.logEntering(CLASS_NAME, "delete");

        boolean retVal = false;
        try {
            retVal = nativeType.delete(ObjectUtils.convertToObject(runtimeServices, xid));
        }
        catch (Throwable t) {
            runtimeServices.getErrorService().raiseError(XAPIErrorType.Warning, t.getMessage());
        }

        ErrorHandler.logExiting(CLASS_NAME, "delete");
        return retVal;
    }

    @XAPIMethod(name = "exclude", visibility = XAPIVisibility.Public)
    public Collection exclude(XAPIArray xkwargs) {
        ErrorHandler.logEntering(CLASS_NAME, "exclude");
        Map<String, Object> kwargs =
                ObjectUtils.XAPIArrayToStringObjectMap(runtimeServices, xkwargs);
        Collection z = nativeType.exclude(kwargs);
        ErrorHandler.logExiting(CLASS_NAME, "exclude");
        return z;
    }

    @XAPIMethod(name = "filter", visibility = XAPIVisibility.Public)
    public Collection filter(XAPIArray xkwargs) {
        ErrorHandler.logEntering(CLASS_NAME, "filter");
        Map<String, Object> kwargs =
                ObjectUtils.XAPIArrayToStringObjectMap(runtimeServices, xkwargs);
        Collection z = nativeType.filter(kwargs);
        ErrorHandler.logExiting(CLASS_NAME, "filter");
        return z;
    }

    @XAPIMethod(name = "fromJson", visibility = XAPIVisibility.Public)
    public Type fromJson(XAPIString typeName, XAPIString json) {
        ErrorHandler.logEntering(CLASS_NAME, "fromJson");
        try {
            return Type.fromJson(typeName.getString(), json.getString());
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "fromJson");
        }
    }

    @XAPIMethod(name = "getCalculatedFields", visibility = XAPIVisibility.Public)
    public XAPIArray getCalculatedFields() {
        ErrorHandler.logEntering(CLASS_NAME, "getCalculatedFields");
        XAPIArray xArray = runtimeServices.getVariableService().createArray();
        xArray.copyIn(nativeType.getCalculatedFields());
        ErrorHandler.logExiting(CLASS_NAME, "getCalculatedFields");
        return xArray;
    }

    @XAPIMethod(name = "getCalculatedTypeFields", visibility = XAPIVisibility.Public)
    public XAPIArray getCalculatedTypeFields() {
        ErrorHandler.logEntering(CLASS_NAME, "getCalculatedTypeFields");
        XAPIArray xArray = runtimeServices.getVariableService().createArray();
        xArray.copyIn(nativeType.getCalculatedTypeFields());
        ErrorHandler.logExiting(CLASS_NAME, "getCalculatedTypeFields");
        return xArray;
    }

    @XAPIMethod(name = "getMetaFields", visibility = XAPIVisibility.Public)
    public XAPIArray getMetaFields() {
        ErrorHandler.logEntering(CLASS_NAME, "getMetaFields");
        XAPIArray fields = runtimeServices.getVariableService().createArray();
        fields.copyInArray(Type.getMetaFields().toArray());
        ErrorHandler.logExiting(CLASS_NAME, "getMetaFields");
        return fields;
    }

    @XAPIMethod(name = "getTypeName", visibility = XAPIVisibility.Public)
    public String getTypeName() {
        ErrorHandler.logEntering(CLASS_NAME, "getTypeName");
        try {
            return nativeType.getTypeName();
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "getTypeName");
        }
    }

    @XAPIMethod(name = "getDbTable", visibility = XAPIVisibility.Public)
    public String getDbTable() {
        ErrorHandler.logEntering(CLASS_NAME, "getDbTable");
        try {
            return nativeType.getDbTable();
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "getDbTable");
        }
    }

    @XAPIMethod(name = "getOrderBy", visibility = XAPIVisibility.Public)
    public XAPIArray getOrderBy() {
        ErrorHandler.logEntering(CLASS_NAME, "getOrderBy");
        XAPIArray orderBy = runtimeServices.getVariableService().createArray();
        orderBy.copyInArray(nativeType.getOrderBy().toArray());
        ErrorHandler.logExiting(CLASS_NAME, "getOrderBy");
        return orderBy;
    }

    @XAPIMethod(name = "in", visibility = XAPIVisibility.Public)
    public XAPIArray in(XAPIArray xArray) {
        ErrorHandler.logEntering(CLASS_NAME, "in");

        XAPIArray memberArray = runtimeServices.getVariableService().createArray();
        LinkedList<Integer> inList = new LinkedList<Integer>();

        Iterator<Object> i = xArray.iterator();
        while (i.hasNext()) {
            // Each value is fetched as XAPIValueType.Integer and cast to Integer before unboxing.
            int x =
                    ((Integer) xArray.get(i.next(), false,
                            XAPIValueType.Integer)).intValue();
            inList.add(x);
        }

        Map<Integer, Member> memberMap = nativeType.in(inList);
        memberArray.copyIn(memberMap);

        ErrorHandler.logExiting(CLASS_NAME, "in");
        return memberArray;
    }

    @XAPIMethod(name = "limit", visibility = XAPIVisibility.Public)
    public Collection limit(XAPIValue xStart, XAPIValue xCount) {
        ErrorHandler.logEntering(CLASS_NAME, "limit");

        // Both values start at -1. If either conversion fails, limit below is not called.
        int start = -1;
        int count = -1;

        // A failure here raises a PHP warning, and null is returned.
        try {
            start = (int)xStart.getInteger();
            ErrorHandler.logFiner("CONVERTING_XAPIVALUE", xStart.toString(), "int");

            count = (int)xCount.getInteger();
            ErrorHandler.logFiner("CONVERTING_XAPIVALUE", xCount.toString(), "int");
        } catch (Exception e) {
            runtimeServices.getErrorService().raiseError(XAPIErrorType.Warning, e.getMessage());
            ErrorHandler.logExiting(CLASS_NAME, "limit");
            return null;
        }

        // Passed on unchecked.
        Collection z = nativeType.limit(start, count);
        ErrorHandler.logExiting(CLASS_NAME, "limit");
        return z;
    }

    @XAPIMethod(name = "list", visibility = XAPIVisibility.Public)
    public XAPIArray list() {
        ErrorHandler.logEntering(CLASS_NAME, "list");

        List<Member> memberList = nativeType.list();
        try {
            VariableService vs = runtimeServices.getVariableService();
            XAPIArray memberArray = vs.createArray();
            ListIterator<Member> i = memberList.listIterator();
            while (i.hasNext()) {
                memberArray.putAtTail(i.next());
            }

            ErrorHandler.logExiting(CLASS_NAME, "list");
            return memberArray;
        } catch (Error e) {
            // An Error while building the array is raised in PHP as an Error, with its text taken
            // from the logger's bundle under XAPIARRAY_CREATE_ERROR and the Error as its
            // parameter. It is also logged as thrown, and execution falls through to return null.
            runtimeServices.raiseError(XAPIErrorType.Error,
                    logger.getResourceBundle(), XAPIARRAY_CREATE_ERROR,
                    new Object[] { e });
            logger.throwing(CLASS_NAME, "list", e);
        }
        ErrorHandler.logExiting(CLASS_NAME, "list");
        return null;
    }

    /**
     * Has no XAPIMethod annotation; in this class it is reached through the one-argument list
     * branch of onInvokeMethod. The PHP array becomes filter arguments for Type.list, and the
     * resulting members are copied in through toArray.
     */
    public XAPIArray list(XAPIArray xArray) {
        ErrorHandler.logEntering(CLASS_NAME, "list");

        XAPIArray memberArray = runtimeServices.getVariableService().createArray();
        Map<String, Object> kwargs =
                ObjectUtils.XAPIArrayToStringObjectMap(runtimeServices, xArray);
        List<Member> memberList = nativeType.list(kwargs);

        memberArray.copyInArray(memberList.toArray());
        ErrorHandler.logExiting(CLASS_NAME, "list");
        return memberArray;
    }

    @XAPIMethod(name = "orderBy", visibility = XAPIVisibility.Public)
    public Collection orderBy(XAPIArray xFieldNames) {
        ErrorHandler.logEntering(CLASS_NAME, "orderBy");

        LinkedList<String> fieldList = new LinkedList<String>();

        Iterator<Object> i = xFieldNames.iterator();
        while (i.hasNext()) {
            XAPIString xField =
                    (XAPIString) xFieldNames.get(i.next(), false,
                            XAPIValueType.String);
            fieldList.add(xField.getString());
        }

        Collection z = nativeType.orderBy(fieldList);
        ErrorHandler.logExiting(CLASS_NAME, "orderBy");
        return z;
    }

    @XAPIMethod(name = "retrieve", visibility = XAPIVisibility.Public)
    public Member retrieve(XAPIValue id) {
        ErrorHandler.logEntering(CLASS_NAME, "retrieve");
        try {
            return nativeType.retrieve(ObjectUtils.convertToObject(runtimeServices, id));
        }
        finally {
        ErrorHandler.logExiting(CLASS_NAME, "retrieve");
        }
    }

    @XAPIMethod(name = "setCalculatedFields", visibility = XAPIVisibility.Public)
    public void setCalculatedFields(XAPIArray xcalculated_fields) {
        ErrorHandler.logEntering(CLASS_NAME, "setCalculatedFields");
        Map<String, String> calculated_fields =
                ObjectUtils.XAPIArrayToStringStringMap(runtimeServices,
                        xcalculated_fields);
        nativeType.setCalculatedFields(calculated_fields);
        ErrorHandler.logExiting(CLASS_NAME, "setCalculatedFields");
    }

    @XAPIMethod(name = "setCalculatedTypeFields", visibility = XAPIVisibility.Public)
    public void setCalculatedTypeFields(XAPIArray xcalculated_type_fields) {
        ErrorHandler.logEntering(CLASS_NAME, "setCalculatedTypeFields");
        Map<String, String> calculated_fields =
                ObjectUtils.XAPIArrayToStringStringMap(runtimeServices,
                        xcalculated_type_fields);
        nativeType.setCalculatedTypeFields(calculated_fields);
        ErrorHandler.logExiting(CLASS_NAME, "setCalculatedTypeFields");
    }


    @XAPIMethod(name = "setDbTable", visibility = XAPIVisibility.Public)
    public void setDbTable(XAPIString tableName) {
        ErrorHandler.logEntering(CLASS_NAME, "setTable");
        nativeType.setDbTable(tableName.getString());
        ErrorHandler.logExiting(CLASS_NAME, "setTable");
    }

    @XAPIMethod(name = "setOrderBy", visibility = XAPIVisibility.Public)
    public void setOrderBy(XAPIArray xorderBy) {
        ErrorHandler.logEntering(CLASS_NAME, "setOrderBy");

        LinkedList<String> orderBy = new LinkedList<String>();

        Iterator<Object> i = xorderBy.iterator();
        while (i.hasNext()) {
            XAPIString xField =
                    (XAPIString) xorderBy.get(i.next(), true,
                            XAPIValueType.String);
            orderBy.add(xField.getString());
        }

        nativeType.setOrderBy(orderBy);
        ErrorHandler.logExiting(CLASS_NAME, "setOrderBy");
    }

    @XAPIMethod(name = "setTypeName", visibility = XAPIVisibility.Public)
    public void setTypeName(XAPIString typeName) {
        ErrorHandler.logEntering(CLASS_NAME, "setTypeName");
        nativeType.setTypeName(typeName.getString());
        ErrorHandler.logExiting(CLASS_NAME, "setTypeName");
    }

    @XAPIMethod(name = "size", visibility = XAPIVisibility.Public)
    public int size() {
        ErrorHandler.logEntering(CLASS_NAME, "size");
        try {
            return nativeType.size();
        }
        finally {
        ErrorHandler.logExiting(CLASS_NAME, "size");
        }
    }

    @Override
    @XAPIMethod(name = "toString", visibility = XAPIVisibility.Public)
    public String toString() {
        ErrorHandler.logEntering(CLASS_NAME, "toString");
        try {
            return nativeType.toString();
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "toString");
        }
    }

    @XAPIMethod(name = "__toString", visibility = XAPIVisibility.Public)
    public String __toString() {
        ErrorHandler.logEntering(CLASS_NAME, "__toString");
        try {
            return nativeType.toString();
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "__toString");
        }
    }

    @XAPIMethod(name = "update", visibility = XAPIVisibility.Public)
    public Member update(XAPIObject xmember) {
        ErrorHandler.logEntering(CLASS_NAME, "update");
        Member member = (Member) xmember.getNativeObject();
        try {
            return nativeType.update(member);
        }
        catch (ValidationException e) {
            Map<String, List<String>> messages = e.getMessages();
            Set<String> keys = messages.keySet();
            String output = "\n";
            for (String key : keys) {
                output += "   " + key + ":\n";
                for (String msg : messages.get(key))
                    output += "      " + msg + "\n";
            }
            ErrorHandler.logWarning(runtimeServices, "VALIDATION_ERRORS", output);
            return null;
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "update");
        }
    }

    @XAPIMethod(name = "updateFromArray", visibility = XAPIVisibility.Public)
    public Member update(XAPIArray xkwargs) {
        ErrorHandler.logEntering(CLASS_NAME, "update");
        Map<String, Object> kwargs =
                ObjectUtils.XAPIArrayToStringObjectMap(runtimeServices, xkwargs);
        try {
            return nativeType.update(kwargs);
        }
        catch (ValidationException e) {
            Map<String, List<String>> messages = e.getMessages();
            Set<String> keys = messages.keySet();
            String output = "\n";
            for (String key : keys) {
                output += "   " + key + ":\n";
                for (String msg : messages.get(key))
                    output += "      " + msg + "\n";
            }
            ErrorHandler.logWarning(runtimeServices, "VALIDATION_ERRORS", output);
            return null;
        }
        finally {
            ErrorHandler.logExiting(CLASS_NAME, "update");
        }
    }
}
