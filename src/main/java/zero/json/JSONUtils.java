/*
 * Converts between PHP arrays exposed through XAPI and plain Java collections, in both directions.
 * makeJsonCompatible turns an array whose keys are exactly 0..n-1 into an ArrayList, and any other
 * array into a map keyed by String. It recurses into nested arrays and unwraps strings and native
 * objects. makeP8Compatible goes the other way, building XAPI arrays from Collections, Java arrays
 * and Maps. isIndexedArray picks the list or map shape, and copyOptimize decides whether the
 * array's own map can be returned without rebuilding it.
 */
package zero.json;

import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.array.XAPIArrayPosition;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides common utility methods for converting Java<->PHP[XAPI]
 *
 */
public class JSONUtils {
	private static final String CLASSNAME = JSONUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASSNAME, "zero.p8.sapi.messages");

	/**
	 * When copyOut is false and no key at any nesting level is an Integer, the map from getMap is
	 * returned as it is. Otherwise a new LinkedHashMap is built, which keeps the array's key
	 * order.
	 */
	public static Object makeJsonCompatible(XAPIArray arrayObj, boolean copyOut){
		Object retObj = null;

		if(!isIndexedArray(arrayObj)){
			if(!copyOut && copyOptimize(arrayObj)){
				logger.log(Level.FINEST, "Using optimal reference to map");
				retObj = arrayObj.getMap();
			}else{
				logger.log(Level.FINEST, "Using suboptimal reference to map");

				LinkedHashMap<String, Object> arrMap = new LinkedHashMap<String, Object>();

				for(Iterator<?> keyIt = arrayObj.iterator(); keyIt.hasNext();){
					Object key = keyIt.next();
					String keyStr = null;

					// Integer keys become their decimal text, so the PHP array [0=>'a', 'x'=>'b']
					// yields the map keys "0" and "x".
					if(key instanceof Integer){
						keyStr = key.toString();

					}else if (key instanceof XAPIString){
						key = keyStr = ((XAPIString)key).getString();

					}else if (key instanceof String){
						keyStr = (String)key;

					}else{
						// Any other key is treated as a byte array and decoded with the platform
						// default charset. key is replaced by that String so the lookup below uses
						// it.
						keyStr = new String((byte[])key);
						key = keyStr;
					}

					Object value = arrayObj.get(key, false, XAPIValueType.Mixed);

					if(value != null){
						if(value instanceof XAPIArray){
							value = JSONUtils.makeJsonCompatible((XAPIArray)value, copyOut);

						}else if(value instanceof XAPIString){
							value = ((XAPIString)value).getString();

						}else if(value.getClass().isArray()){
							// A byte-array value is read again as String type so that it arrives
							// as text rather than bytes.
							value = arrayObj.get(key, false, XAPIValueType.String);

						}else if(value instanceof XAPIObject){
							XAPIObject x = (XAPIObject)value;
							if (x.getNativeObject() != null){
								value = x.getNativeObject();
							} else{
								// An object with no native Java counterpart is stored as null.
								// Values of any other type, such as numbers, fall through
								// unchanged.
								value = null;
							}
						}
					}

					arrMap.put(keyStr, value);
				}
				retObj = arrMap;
			}
		}else{
			ArrayList<Object> arrList = new java.util.ArrayList<Object>();

			for(Iterator<?> keyIt = arrayObj.iterator(); keyIt.hasNext(); ){
				// The cast holds because isIndexedArray has just confirmed that each key is the
				// Integer matching its position.
				Integer key = (Integer)keyIt.next();
				Object value = arrayObj.get(key, false, XAPIValueType.Mixed);

				if(value != null){
					if(value instanceof XAPIArray){
						arrList.add(JSONUtils.makeJsonCompatible((XAPIArray)value, copyOut));

					}else if(value instanceof XAPIString){
						arrList.add(((XAPIString)value).getString());

					}else if(value.getClass().isArray()){
						arrList.add(arrayObj.get(key, false, XAPIValueType.String));

					}else if(value instanceof XAPIObject){
						XAPIObject x = (XAPIObject)value;
						if (x.getNativeObject() != null){
							arrList.add(x.getNativeObject());
						} else{
							arrList.add(null);
						}
					}else{

						arrList.add(value);
					}
				}else{

					// Null entries are kept so that list positions stay aligned with the array's
					// keys.
					arrList.add(value);
				}
			}
			retObj = arrList;
		}

		return retObj;
	}

	/**
	 * Collections and arrays become arrays keyed 0..n-1 in iteration order, and Maps keep
	 * their keys. Elements are converted recursively. Any other value is returned unchanged, and
	 * null returns null.
	 */
	public static Object makeP8Compatible(Object composite, RuntimeContext ctx){
		Object assignedVal = null;
		if(composite != null){
			// The array is created up front even for plain values, and it is discarded when
			// composite is neither a Collection, an array nor a Map.
			assignedVal = ctx.createArray();

			if(composite instanceof Collection<?>){
				int index = 0;
				Collection<?> compColl = (Collection<?>)composite;
				for (Object value :	compColl){
					updateXAPIArray(index, value, (XAPIArray)assignedVal, ctx);
					index++;
				}

			}else if(composite.getClass().isArray()){
				int length = java.lang.reflect.Array.getLength(composite);

				for(int index = 0; index < length; index++){
					Object value = java.lang.reflect.Array.get(composite, index);
					updateXAPIArray(index, value, (XAPIArray)assignedVal, ctx);
				}
			}else if(composite instanceof Map<?, ?>){
				Collection<? extends Map.Entry<?,?>> entries = ((Map<?, ?>)composite).entrySet();
				for (Map.Entry<?,?> entry  : entries){
					Object key = entry.getKey();
					Object value= entry.getValue();
					// Map keys are passed to put unconverted, and only the values are converted
					// recursively.
					updateXAPIArray(key, value, (XAPIArray)assignedVal, ctx);

				}
			}else{

				assignedVal = composite;
			}
		}

		return assignedVal;
	}

	private static void updateXAPIArray(Object index, Object value, XAPIArray array, RuntimeContext ctx){
		array.put(index, JSONUtils.makeP8Compatible(value, ctx));
	}

	/**
	 * Walks the keys in iteration order and requires the key at position i to be the Integer i.
	 * Keys 0,1,2 give true, while keys 0,2 or 1,0 give false. An empty array gives true because
	 * the loop never runs.
	 */
	public static boolean isIndexedArray(XAPIArray arrayObj){
		boolean retval = true;

		XAPIArrayPosition pos = arrayObj.getPosition();
		pos.start();
		int count = arrayObj.count(false);
		for(int ix=0; ix<count; ix++){
			Object key = pos.key();
			if(key instanceof Integer && ((Integer)key).equals(ix)){
				pos.next();
			}else{
				retval = false;
				break;
			}
		}

		return retval;
	}

	/**
	 * Returns false as soon as an Integer key appears at this level or inside a nested array.
	 * Values that are not arrays are not inspected.
	 */
	private static boolean copyOptimize(XAPIArray arrayObj){
		boolean retval = true;

		Map arrayMap = arrayObj.getMap();
		for(Object key: arrayMap.keySet()){
			if(key instanceof Integer){
				retval = false;
				break;

			}else{
				Object value = arrayObj.get(key, false, XAPIValueType.Mixed);
				if(value instanceof XAPIArray){
					if(!copyOptimize((XAPIArray) value)){
						retval = false;
						break;
					}
				}
			}
		}

		return retval;
	}
}
