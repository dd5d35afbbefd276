/*
 * Lets PHP scripts build, query and change resource collections by wrapping a Java Collection from
 * zero.resource behind the PHP class ZRMCollection. The runtime calls onInvokeMethod with the PHP
 * method name. It first stores the invoked object's native Collection in nativeCollection, then
 * compares the name against each supported method in turn and calls the matching wrapper. Each
 * wrapper turns PHP arrays, strings and values into Java maps, lists and primitives, calls the
 * same-named Collection method and returns the result through setReturnValue. Validation failures
 * in create and update become PHP warnings with a null result, and delete failures become a
 * warning with false. Most methods wrap their work in entry and exit trace logs.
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
import java.util.Map;
import java.util.Set;

import zero.resource.Collection;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.exceptions.ValidationException;
import zero.resource.php.utils.ErrorHandler;
import zero.resource.php.utils.ObjectUtils;

/**
 * Registered with the PHP runtime under the name ZRMCollection. An instance keeps the runtime
 * services it was built with and the Collection of whichever PHP object it last handled in
 * onInvokeMethod.
 */
@XAPIClass(name="ZRMCollection")
public class ZRMCollection extends XAPIObjectCallbacksBaseImpl {

    /**
     * The Java class name, used as the source in every entry, exit and trace log call below.
     */
    private static final String CLASS_NAME = ZRMCollection.class
            .getCanonicalName();
    private static final String PHP_CLASS_NAME = "ZRMCollection";
    /**
     * Supplies the variable service that builds PHP arrays and the error service that raises
     * warnings. It is also passed to the ObjectUtils converters and to ErrorHandler.
     */
    private RuntimeServices runtimeServices;
    /**
     * Overwritten at the start of every onInvokeMethod call with the invoked PHP object's native
     * Collection. Every wrapper method reads it, so each one acts on whichever object was handled
     * last.
     */
    private Collection nativeCollection;

    /**
     * Package-private, so instances are created by code in this package, which supplies the
     * runtime services.
     */
    ZRMCollection(RuntimeServices rts) {
        this.runtimeServices = rts;
    }

    /**
     * Handles construction of a PHP ZRMCollection. The first argument must be a string naming the
     * resource type, and a new Collection for that type becomes the return value.
     */
    public void onInvokeUndefinedConstructor(XAPIObject objectInstance,
            RuntimeContext runtimeContext) {

        ErrorHandler.logEntering(CLASS_NAME, "onInvokeUndefinedConstructor");

        // The string argument is read without checking countArguments, so the constructor expects
        // at least one argument.
        String typeName = runtimeContext.getStringArgument(0).getString();

        runtimeContext.setReturnValue(new Collection(typeName));

        ErrorHandler.logExiting(CLASS_NAME, "onInvokeUndefinedConstructor");
    }

    /**
     * Central dispatcher: it compares methodName with each supported PHP method name in turn and
     * reads that method's arguments by position from runtimeContext.
     */
    public void onInvokeMethod(XAPIObject objectInstance, String methodName,
            RuntimeContext runtimeContext) {

        ErrorHandler.logEntering(CLASS_NAME, "onInvokeMethod");
        // Must run before any branch. Every wrapper reads nativeCollection, and without this line
        // they would act on the Collection of an object handled earlier.
        nativeCollection = (Collection) objectInstance.getNativeObject();

        // createFromArray and create share the Java name create, and Java picks the overload from
        // the static type of x: XAPIArray here, XAPIObject in the next branch. updateFromArray and
        // update below work the same way.
        if (methodName.equals("createFromArray")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(create(x));

        } else if (methodName.equals("create")) {
            XAPIObject x = runtimeContext.getObjectArgument(0);
            runtimeContext.setReturnValue(create(x));

        } else if (methodName.equals("delete")) {
            XAPIValue x = runtimeContext.getValueArgument(0);
            runtimeContext.setReturnValue(delete(x));

        } else if (methodName.equals("exclude")) {
            XAPIArray xargs = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(exclude(xargs));

        } else if (methodName.equals("filter")) {
            XAPIArray xargs = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(filter(xargs));

        } else if (methodName.equals("getCollectionName")) {
            runtimeContext.setReturnValue(getCollectionName());

        } else if (methodName.equals("getCount")) {
            runtimeContext.setReturnValue(getCount());

        } else if (methodName.equals("getDistinct")) {
            runtimeContext.setReturnValue(getDistinct());

        } else if (methodName.equals("getIdFieldName")) {
            runtimeContext.setReturnValue(getIdFieldName());

        } else if (methodName.equals("getMappedFields")) {
            runtimeContext.setReturnValue(getMappedFields());

        } else if (methodName.equals("getOrderBy")) {
            runtimeContext.setReturnValue(getOrderBy());

        } else if (methodName.equals("getPropertyFilters")) {
            runtimeContext.setReturnValue(getPropertyFilters());

        } else if (methodName.equals("getStart")) {
            runtimeContext.setReturnValue(getStart());

        } else if (methodName.equals("getType")) {
            runtimeContext.setReturnValue(getType());

        } else if (methodName.equals("in")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(in(x));

        } else if (methodName.equals("latest")) {
            runtimeContext.setReturnValue(latest());

        } else if (methodName.equals("limit")) {
            XAPIValue xStart = runtimeContext.getValueArgument(0);
            XAPIValue xCount = runtimeContext.getValueArgument(1);
            runtimeContext.setReturnValue(limit(xStart, xCount));

        } else if (methodName.equals("list")) {

            // list is overloaded by argument count. With no arguments it lists everything, and
            // with one argument that array is used as keyword arguments. Any other count matches
            // neither test, so no return value is set.
            int numArgs = runtimeContext.countArguments();

            if (numArgs == 0) {
                runtimeContext.setReturnValue(list());
            } else if (numArgs == 1) {
                XAPIArray x = runtimeContext.getArrayArgument(0);
                runtimeContext.setReturnValue(list(x));
            }

        } else if (methodName.equals("orderBy")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(orderBy(x));

        } else if (methodName.equals("retrieve")) {
            XAPIValue x = runtimeContext.getValueArgument(0);
            runtimeContext.setReturnValue(retrieve(x));

        } else if (methodName.equals("setCollectionName")) {
            // Setter branches call their wrapper only to change nativeCollection and set no return
            // value.
            XAPIString cname = runtimeContext.getStringArgument(0);
            setCollectionName(cname);

        } else if (methodName.equals("setCount")) {
            XAPIValue count = runtimeContext.getValueArgument(0);
            setCount(count);

        } else if (methodName.equals("setDistinct")) {
            XAPIValue b = runtimeContext.getValueArgument(0);
            setDistinct(b);

        } else if (methodName.equals("setMappedFields")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            setMappedFields(x);

        } else if (methodName.equals("setOrderBy")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            setOrderBy(x);

        } else if (methodName.equals("setPropertyFilters")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            setPropertyFilters(x);

        } else if (methodName.equals("setStart")) {
            XAPIValue xStart = runtimeContext.getValueArgument(0);
            setStart(xStart);

        } else if (methodName.equals("setType")) {
            XAPIObject x = runtimeContext.getObjectArgument(0);
            setType(x);

        } else if (methodName.equals("size")) {
            runtimeContext.setReturnValue(size());

        } else if (methodName.equals("toString")) {
            // Calls this class's own toString, which delegates to the native Collection, so
            // toString and __toString give the same text.
            runtimeContext.setReturnValue(toString());

        } else if (methodName.equals("__toString")) {
            runtimeContext.setReturnValue(__toString());

        } else if (methodName.equals("update")) {
            XAPIObject x = runtimeContext.getObjectArgument(0);
            runtimeContext.setReturnValue(update(x));

        } else if (methodName.equals("updateFromArray")) {
            XAPIArray x = runtimeContext.getArrayArgument(0);
            runtimeContext.setReturnValue(update(x));

        } else {

            // Any name that matches no branch is reported through ErrorHandler with the
            // PHP_METHOD_DNE key, the method name and the PHP class name. No return value is set.
            ErrorHandler.logError(runtimeServices, "PHP_METHOD_DNE",
                    methodName, "ZRMCollection");
        }
        ErrorHandler.logExiting(CLASS_NAME, "onInvokeMethod");
    }

    /**
     * Called when the runtime finds no defined method. It only reports the same PHP_METHOD_DNE
     * error as the dispatcher's last branch.
     */
    public void onInvokeUndefinedMethod(XAPIObject objectInstance,
            String methodName, RuntimeContext runtimeContext) {

        ErrorHandler.logError(runtimeServices, "PHP_METHOD_DNE", methodName,
                "ZRMCollection");

    }

    /**
     * Converts the PHP associative array into a String-keyed map through ObjectUtils and asks the
     * Collection to create a member from it.
     */
    @XAPIMethod(name="createFromArray", visibility=XAPIVisibility.Public)
    public Member create(XAPIArray member) {
        ErrorHandler.logEntering(CLASS_NAME, "create");

        Map<String, Object> m = ObjectUtils.XAPIArrayToStringObjectMap(
                runtimeServices, member);

        try {
            return nativeCollection.create(m);
        } catch (ValidationException e) {

            // Messages come grouped per field and are flattened into one indented block. For
            // example, {name: [required]} becomes a newline, three spaces and "name:", then a
            // newline, six spaces and "required". Fields appear in the map's key iteration order.
            Map<String, List<String>> messages = e.getMessages();

            Set<String> keys = messages.keySet();
            String output = "\n";

            for (String key : keys) {
                output += "   " + key + ":\n";

                for (String msg : messages.get(key)) {
                    output += "      " + msg + "\n";
                }
            }

            ErrorHandler
                    .logWarning(runtimeServices, "VALIDATION_ERRORS", output);
            // A validation failure reaches PHP as a warning plus a null return. Only
            // ValidationException is caught here, so any other exception from create propagates.
            return null;

        } finally {
            // Runs on success, on validation failure and on any other exception, so every entry
            // log has a matching exit log.
            ErrorHandler.logExiting(CLASS_NAME, "create");
        }
    }

    /**
     * Takes an existing PHP Member object. Its native object is cast to Member, so the argument
     * must wrap one. Validation failures are reported exactly as in the array form.
     */
    @XAPIMethod(name="create", visibility=XAPIVisibility.Public)
    public Member create(XAPIObject member) {
        ErrorHandler.logEntering(CLASS_NAME, "create");

        try {
            return nativeCollection.create((Member) member.getNativeObject());
        } catch (ValidationException e) {

            Map<String, List<String>> messages = e.getMessages();

            Set<String> keys = messages.keySet();
            String output = "\n";

            for (String key : keys) {
                output += "   " + key + ":\n";

                for (String msg : messages.get(key)) {
                    output += "      " + msg + "\n";
                }
            }

            ErrorHandler
                    .logWarning(runtimeServices, "VALIDATION_ERRORS", output);
            return null;

        } finally {
            ErrorHandler.logExiting(CLASS_NAME, "create");
        }
    }

    /**
     * The id is converted with getInteger. Any Throwable, from that conversion or from the native
     * delete, becomes a PHP warning carrying its message.
     */
    @XAPIMethod(name="delete", visibility=XAPIVisibility.Public)
    public boolean delete(XAPIValue xid) {
        ErrorHandler.logEntering(CLASS_NAME, "delete");
        // Stays false when anything throws, so PHP sees the same result for a thrown failure as
        // for a delete the Collection reports as unsuccessful.
        boolean retVal = false;
        try {
            retVal = nativeCollection.delete(xid.getInteger());
        } catch (Throwable t) {
            runtimeServices.getErrorService()
                    .raiseError(XAPIErrorType.Warning, t.getMessage());
        }
        ErrorHandler.logExiting(CLASS_NAME, "delete");
        return retVal;
    }

    /**
     * The PHP array becomes String-keyed keyword arguments, and the Collection that exclude
     * produces is returned to the runtime.
     */
    @XAPIMethod(name="exclude", visibility=XAPIVisibility.Public)
    public Collection exclude(XAPIArray xkwargs) {
        ErrorHandler.logEntering(CLASS_NAME, "exclude");

        Map<String, Object> kwargs = ObjectUtils.XAPIArrayToStringObjectMap(
                runtimeServices, xkwargs);

        Collection z = nativeCollection.exclude(kwargs);

        ErrorHandler.logExiting(CLASS_NAME, "exclude");
        return z;
    }

    /**
     * Same conversion as exclude; the keyword arguments go to the Collection's filter, and the
     * Collection it produces is returned.
     */
    @XAPIMethod(name="filter", visibility=XAPIVisibility.Public)
    public Collection filter(XAPIArray xkwargs) {
        ErrorHandler.logEntering(CLASS_NAME, "filter");

        Map<String, Object> kwargs = ObjectUtils.XAPIArrayToStringObjectMap(
                runtimeServices, xkwargs);

        Collection z = nativeCollection.filter(kwargs);

        ErrorHandler.logExiting(CLASS_NAME, "filter");
        return z;
    }

    @XAPIMethod(name="getCollectionName", visibility=XAPIVisibility.Public)
    public String getCollectionName() {
        ErrorHandler.logEntering(CLASS_NAME, "getCollectionName");

        String s = nativeCollection.getCollectionName();

        ErrorHandler.logExiting(CLASS_NAME, "getCollectionName");
        return s;
    }

    @XAPIMethod(name="getCount", visibility=XAPIVisibility.Public)
    public int getCount() {
        ErrorHandler.logEntering(CLASS_NAME, "getCount");

        int i = nativeCollection.getCount();

        ErrorHandler.logExiting(CLASS_NAME, "getCount");
        return i;
    }

    @XAPIMethod(name="getDistinct", visibility=XAPIVisibility.Public)
    public boolean getDistinct() {
        ErrorHandler.logEntering(CLASS_NAME, "getDistinct");

        boolean b = nativeCollection.getDistinct();

        ErrorHandler.logExiting(CLASS_NAME, "getDistinct");
        return b;
    }

    @XAPIMethod(name="getIdFieldName", visibility=XAPIVisibility.Public)
    public String getIdFieldName() {
        ErrorHandler.logEntering(CLASS_NAME, "getFieldName");

        String s = nativeCollection.getIdFieldName();

        ErrorHandler.logExiting(CLASS_NAME, "getFieldName");
        return s;
    }

    /**
     * Builds a new PHP array and copies the Collection's mapped-fields map into it. It has no
     * XAPIMethod annotation and is reached through the getMappedFields branch of onInvokeMethod.
     */
    public XAPIArray getMappedFields() {
        ErrorHandler.logEntering(CLASS_NAME, "getMappedFields");

        XAPIArray xmappedFields = runtimeServices.getVariableService()
                .createArray();

        xmappedFields.copyIn(nativeCollection.getMappedFields());

        ErrorHandler.logExiting(CLASS_NAME, "getMappedFields");
        return xmappedFields;
    }

    @XAPIMethod(name="getOrderBy", visibility=XAPIVisibility.Public)
    public XAPIArray getOrderBy() {
        ErrorHandler.logEntering(CLASS_NAME, "getOrderBy");

        // A new PHP array is filled from the order-by list after it is converted to a Java array.
        XAPIArray orderBy = runtimeServices.getVariableService().createArray();

        orderBy.copyInArray(nativeCollection.getOrderBy().toArray());

        ErrorHandler.logExiting(CLASS_NAME, "getOrderBy");
        return orderBy;
    }

    @XAPIMethod(name="getPropertyFilters", visibility=XAPIVisibility.Public)
    public XAPIArray getPropertyFilters() {
        ErrorHandler.logEntering(CLASS_NAME, "getPropertyFilters");

        XAPIArray xPropertyFilters = runtimeServices.getVariableService()
                .createArray();

        xPropertyFilters.copyInArray(nativeCollection.getPropertyFilters()
                .toArray());

        ErrorHandler.logExiting(CLASS_NAME, "getOrderBy");
        return xPropertyFilters;
    }

    @XAPIMethod(name="getStart", visibility=XAPIVisibility.Public)
    public int getStart() {
        ErrorHandler.logEntering(CLASS_NAME, "getStart");
        // The try/finally keeps the exit log even if the native getter throws. The return value is
        // computed before the finally block runs. getType, latest and size use the same pattern.
        try {
            return nativeCollection.getStart();

        } finally {
            ErrorHandler.logExiting(CLASS_NAME, "getStart");
        }
    }

    @XAPIMethod(name="getType", visibility=XAPIVisibility.Public)
    public Type getType() {
        ErrorHandler.logEntering(CLASS_NAME, "getType");
        try {
            return nativeCollection.getType();

        } finally {
            ErrorHandler.logExiting(CLASS_NAME, "getType");
        }
    }

    /**
     * Gathers ids from the PHP array and returns the matching members as a PHP array keyed by
     * integer.
     */
    @XAPIMethod(name="in", visibility=XAPIVisibility.Public)
    public XAPIArray in(XAPIArray xArray) {
        ErrorHandler.logEntering(CLASS_NAME, "in");

        XAPIArray memberArray = runtimeServices.getVariableService()
                .createArray();

        LinkedList<Integer> inList = new LinkedList<Integer>();
        Iterator<Object> i = xArray.iterator();

        // The iterator yields keys, and each value is fetched by key as an Integer. For example,
        // the PHP list [3, 7] gives the Java list 3, 7 in iteration order.
        while (i.hasNext()) {
            int x = (Integer) xArray.get(i.next(), false, XAPIValueType.Integer);
            inList.add(x);
        }

        // The Collection answers with members keyed by integer, and that map is copied into the
        // returned PHP array.
        Map<Integer, Member> memberMap = nativeCollection.in(inList);

        memberArray.copyIn(memberMap);

        ErrorHandler.logExiting(CLASS_NAME, "in");
        return memberArray;
    }

    @XAPIMethod(name="latest", visibility=XAPIVisibility.Public)
    public Member latest() {

        ErrorHandler.logEntering(CLASS_NAME, "latest");

        try {
            return nativeCollection.latest();

        } finally {
            ErrorHandler.logExiting(CLASS_NAME, "latest");
        }

    }

    @XAPIMethod(name="limit", visibility=XAPIVisibility.Public)
    public Collection limit(XAPIValue xStart, XAPIValue xCount) {
        ErrorHandler.logEntering(CLASS_NAME, "limit");

        // Both values start at -1. If reading xStart throws, start and count both stay -1. If only
        // xCount throws, start keeps its value and count stays -1. Either way a warning with an
        // empty key and a stack trace are written, and limit is still called.
        int start = -1;
        int count = -1;

        try {
            start = xStart.getInteger();
            // A trace entry is written after each successful conversion, recording the original
            // value and the target type int.
            ErrorHandler.logFiner("CONVERTING_XAPIVALUE", xStart.toString(),
                    "int");
            count = xCount.getInteger();
            ErrorHandler.logFiner("CONVERTING_XAPIVALUE", xCount.toString(),
                    "int");

        } catch (Exception e) {
            ErrorHandler.logWarning(runtimeServices, "");
            e.printStackTrace();
        }
        Collection z = nativeCollection.limit(start, count);

        ErrorHandler.logExiting(CLASS_NAME, "limit");
        return z;
    }

    @XAPIMethod(name="list", visibility=XAPIVisibility.Public)
    public XAPIArray list() {
        ErrorHandler.logEntering(CLASS_NAME, "list");

        VariableService vs = runtimeServices.getVariableService();
        XAPIArray list = vs.createArray();

        List<Member> fromNative = nativeCollection.list();

        Iterator<Member> i = fromNative.iterator();

        while (i.hasNext()) {

            list.putAtTail(i.next());
        }

        ErrorHandler.logExiting(CLASS_NAME, "list");
        return list;
    }

    /**
     * Lists the members that match keyword arguments. It has no annotation and is reached through
     * the one-argument list branch. The array becomes a String-keyed map, and the resulting
     * members are copied into a new PHP array.
     */
    public XAPIArray list(XAPIArray xArray) {
        ErrorHandler.logEntering(CLASS_NAME, "list");

        XAPIArray memberArray = runtimeServices.getVariableService()
                .createArray();

        Map<String, Object> kwargs = ObjectUtils.XAPIArrayToStringObjectMap(
                runtimeServices, xArray);
        List<Member> memberList = nativeCollection.list(kwargs);

        memberArray.copyInArray(memberList.toArray());

        ErrorHandler.logExiting(CLASS_NAME, "list");
        return memberArray;
    }

    @XAPIMethod(name="orderBy", visibility=XAPIVisibility.Public)
    public Collection orderBy(XAPIArray xFieldNames) {
        ErrorHandler.logEntering(CLASS_NAME, "orderBy");

        LinkedList<String> fieldList = new LinkedList<String>();
        Iterator<Object> i = xFieldNames.iterator();

        while (i.hasNext()) {
            XAPIString xField = (XAPIString) xFieldNames.get(i.next(), false,
                    XAPIValueType.String);
            fieldList.add(xField.getString());
        }

        Collection z = nativeCollection.orderBy(fieldList);

        ErrorHandler.logExiting(CLASS_NAME, "orderBy");
        return z;
    }

    @XAPIMethod(name="retrieve", visibility=XAPIVisibility.Public)
    public Member retrieve(XAPIValue id) {

        ErrorHandler.logEntering(CLASS_NAME, "retrieve");

        Member m = nativeCollection.retrieve(ObjectUtils.convertToObject(
                runtimeServices, id));

        ErrorHandler.logExiting(CLASS_NAME, "retrieve");

        return m;

    }

    @XAPIMethod(name="setCollectionName", visibility=XAPIVisibility.Public)
    public void setCollectionName(XAPIString collectionName) {
        ErrorHandler.logEntering(CLASS_NAME, "setCollection");

        String cname = collectionName.getString();

        nativeCollection.setCollectionName(cname);

        ErrorHandler.logExiting(CLASS_NAME, "setCollectionName");

    }

    @XAPIMethod(name="setCount", visibility=XAPIVisibility.Public)
    public void setCount(XAPIValue count) {
        ErrorHandler.logEntering(CLASS_NAME, "setCount");

        nativeCollection.setCount(count.getInteger());

        ErrorHandler.logExiting(CLASS_NAME, "setCount");
    }

    @XAPIMethod(name="setDistinct", visibility=XAPIVisibility.Public)
    public void setDistinct(XAPIValue distinct) {
        ErrorHandler.logEntering(CLASS_NAME, "setDistinct");

        nativeCollection.setDistinct(distinct.getBoolean());

        ErrorHandler.logExiting(CLASS_NAME, "setDistinct");
    }

    @XAPIMethod(name="setMappedFields", visibility=XAPIVisibility.Public)
    public void setMappedFields(XAPIArray xArray) {
        ErrorHandler.logEntering(CLASS_NAME, "setMappedFields");

        Map<String, String> mappedFields = ObjectUtils
                .XAPIArrayToStringStringMap(runtimeServices, xArray);

        nativeCollection.setMappedFields(mappedFields);

        ErrorHandler.logExiting(CLASS_NAME, "setMappedFields");
    }

    @XAPIMethod(name="setOrderBy", visibility=XAPIVisibility.Public)
    public void setOrderBy(XAPIArray xorderBy) {
        ErrorHandler.logEntering(CLASS_NAME, "setOrderBy");

        List<String> orderBy = new LinkedList<String>();
        Iterator<Object> i = xorderBy.iterator();

        while (i.hasNext()) {
            // The lookup here passes true as the second argument, unlike orderBy which passes
            // false; the collected list is handed to nativeCollection once the loop ends.
            XAPIString xField = (XAPIString) xorderBy.get(i.next(), true,
                    XAPIValueType.String);
            orderBy.add(xField.getString());
        }

        nativeCollection.setOrderBy(orderBy);

        ErrorHandler.logExiting(CLASS_NAME, "");

    }

    @XAPIMethod(name="setPropertyFilters", visibility=XAPIVisibility.Public)
    public void setPropertyFilters(XAPIArray filters) {
        ErrorHandler.logEntering(CLASS_NAME, "setPropertyFilters");

        // The names gathered here are passed to nativeCollection; each value is read as a string.
        List<String> propertyFilters = new LinkedList<String>();
        Iterator<Object> i = filters.iterator();

        while (i.hasNext()) {
            // The iterator walks keys, so the value is fetched by key.
            XAPIString xFilter = (XAPIString) filters.get(i.next(), false,
                    XAPIValueType.String);
            propertyFilters.add(xFilter.getString());
        }
        nativeCollection.setPropertyFilters(propertyFilters);
        ErrorHandler.logExiting(CLASS_NAME, "setPropertyFilters");
    }

    @XAPIMethod(name="setStart", visibility=XAPIVisibility.Public)
    public void setStart(XAPIValue xStart) {
        ErrorHandler.logEntering(CLASS_NAME, "setStart");

        int start = xStart.getInteger();

        nativeCollection.setStart(start);

        ErrorHandler.logExiting(CLASS_NAME, "setStart");
    }

    @XAPIMethod(name="setType", visibility=XAPIVisibility.Public)
    public void setType(XAPIObject ntype) {
        ErrorHandler.logEntering(CLASS_NAME, "setType");

        Type zt = (Type) ntype.getNativeObject();

        nativeCollection.setType(zt);

        ErrorHandler.logExiting(CLASS_NAME, "setType");
    }

    @XAPIMethod(name="size", visibility=XAPIVisibility.Public)
    public int size() {
        ErrorHandler.logEntering(CLASS_NAME, "size");
        try {
            return nativeCollection.size();

        } finally {
            ErrorHandler.logExiting(CLASS_NAME, "size");
        }

    }

    @Override
    @XAPIMethod(name="toString", visibility=XAPIVisibility.Public)
    public String toString() {
        return nativeCollection.toString();
    }

    @XAPIMethod(name="__toString", visibility=XAPIVisibility.Public)
    public String __toString() {
        return nativeCollection.toString();
    }

    @XAPIMethod(name="update", visibility=XAPIVisibility.Public)
    public Member update(XAPIObject xmember) {
        ErrorHandler.logEntering(CLASS_NAME, "update");

        Member member = (Member) xmember.getNativeObject();
        try {
            return nativeCollection.update(member);
        } catch (ValidationException e) {

            Map<String, List<String>> messages = e.getMessages();

            Set<String> keys = messages.keySet();
            String output = "\n";

            for (String key : keys) {
                output += "   " + key + ":\n";

                for (String msg : messages.get(key)) {
                    output += "      " + msg + "\n";
                }
            }

            ErrorHandler
                    .logWarning(runtimeServices, "VALIDATION_ERRORS", output);
            return null;

        } finally {
            ErrorHandler.logExiting(CLASS_NAME, "update");
        }
    }

    @XAPIMethod(name="updateFromArray", visibility=XAPIVisibility.Public)
    public Member update(XAPIArray xkwargs) {
        ErrorHandler.logEntering(CLASS_NAME, "update");

        Map<String, Object> kwargs = ObjectUtils.XAPIArrayToStringObjectMap(
                runtimeServices, xkwargs);

        try {
            return nativeCollection.update(kwargs);
        } catch (ValidationException e) {

            Map<String, List<String>> messages = e.getMessages();

            Set<String> keys = messages.keySet();
            String output = "\n";

            for (String key : keys) {
                output += "   " + key + ":\n";

                for (String msg : messages.get(key)) {
                    output += "      " + msg + "\n";
                }
            }

            ErrorHandler
                    .logWarning(runtimeServices, "VALIDATION_ERRORS", output);
            return null;

        } finally {
            ErrorHandler.logExiting(CLASS_NAME, "update");
        }
    }
}
