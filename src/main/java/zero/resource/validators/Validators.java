/*
 * Checks one entry of a field map and reports a bad value by throwing a ValidationException whose
 * message is keyed by the field name. Each check reads all_data.get(field_name) and tests it as a
 * float, against email or phone regular expressions read from GlobalContext configuration, or
 * against a table of US state and territory codes. At FINER level each check logs entry and exit,
 * and exit is logged in a finally block so it also appears when validation fails.
 */
package zero.resource.validators;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.util.MapFactory;

public class Validators {
	
	/**
	 * Regex sources and their compiled patterns stay null until the first email or phone check
	 * loads them; once set they are reused by every later call.
	 */
	private static String EMAIL_REGEX = null;
	private static String PHONE_REGEX = null;
	private static final String CLASS_NAME = Validators.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.resource.messages");
	private static Pattern email = null;
	private static Pattern phone = null;

    /**
     * Passes when the value's string form parses as a float, so "3.5", "1e3" and " 2 " pass while
     * "abc" fails; a missing or null value raises NullPointerException, since only
     * NumberFormatException is turned into a ValidationException.
     */
    public static void isValidFloat(final String field_name, final Map<String,Object> all_data) {
		final String METHOD_NAME = "isValidFloat";
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {field_name,all_data});
		try {
			Float.parseFloat(all_data.get(field_name).toString());
		} catch (NumberFormatException e) {
			ValidationException v = new ValidationException();
			v.setMessage(field_name, Messages.__("FIELD_ERROR_FLOAT_2"));
			throw v;
		} 
		finally {
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}
    

    public static void isValidEmail(final String field_name, final Map<String,Object> all_data) {
		final String METHOD_NAME = "isValidEmail";
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {field_name,all_data});
		// Compiled on first use only, so a later change to the configured regex is not picked up
		// by this class.
		if (null == email) {
			if (null == EMAIL_REGEX) EMAIL_REGEX = (String) GlobalContext.zget("/config/resource/field/types/string/email/regex");
			email = Pattern.compile(EMAIL_REGEX);
		}
		try {
			// matches() requires the whole string to fit the pattern, not just a substring of it.
			if (!email.matcher(all_data.get(field_name).toString()).matches()) {
				ValidationException v = new ValidationException();
				v.setMessage(field_name, Messages.__("FIELD_ERROR_EMAIL_2"));
				throw v;
			}
		} 
		finally {
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}    
    
    /**
     * Uses the same lazy loading and whole-string matching as isValidEmail, with the phone regex
     * and its own message key.
     */
    public static void isValidUSPhone(final String field_name, final Map<String,Object> all_data) {
		final String METHOD_NAME = "isValidUSPhone";
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {field_name,all_data});
		if (null == phone) {
			if (null == PHONE_REGEX) PHONE_REGEX = (String) GlobalContext.zget("/config/resource/field/types/string/phone/regex");
			phone = Pattern.compile(PHONE_REGEX);
		}
		try {
			if (!phone.matcher(all_data.get(field_name).toString()).matches()) {
				ValidationException v = new ValidationException();
				v.setMessage(field_name, Messages.__("FIELD_ERROR_PHONE"));
				throw v;
			}
		} 
		finally {
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}   
    
    public static void isValidUSState(final String field_name, final Map<String,Object> all_data) {
		final String METHOD_NAME = "isValidUSState";
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {field_name,all_data});
		try {
			// Lookup is by exact, case-sensitive key, so "CA" passes while "ca" or "CALIFORNIA"
			// fails; the rejected value is passed into the message.
			if (!us_states.containsKey(all_data.get(field_name))) {
				ValidationException v = new ValidationException();
				v.setMessage(field_name, Messages.___2("FIELD_ERROR_STATE", all_data.get(field_name)));
				throw v;
			}
		} 
		finally {
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}  
    
	/**
	 * The array alternates two-letter codes and upper-case names, covering the states, DC and
	 * territories such as GU and PR; isValidUSState consults only the codes.
	 */
	private static Map<String,String> us_states = MapFactory.create(new Object[] {
		"AL", "ALABAMA",
		"AK", "ALASKA",
		"AS", "AMERICAN SAMOA",
		"AZ", "ARIZONA",
		"AR", "ARKANSAS",
		"CA", "CALIFORNIA",
		"CO", "COLORADO",
		"CT", "CONNECTICUT",
		"DE", "DELAWARE",
		"DC", "DISTRICT OF COLUMBIA",
		"FM", "FEDERATED STATES OF MICRONESIA",
		"FL", "FLORIDA",
		"GA", "GEORGIA",
		"GU", "GUAM",
		"HI", "HAWAII",
		"ID", "IDAHO",
		"IL", "ILLINOIS",
		"IN", "INDIANA",
		"IA", "IOWA",
		"KS", "KANSAS",
		"KY", "KENTUCKY",
		"LA", "LOUISIANA",
		"ME", "MAINE",
		"MH", "MARSHALL ISLANDS",
		"MD", "MARYLAND",
		"MA", "MASSACHUSETTS",
		"MI", "MICHIGAN",
		"MN", "MINNESOTA",
		"MS", "MISSISSIPPI",
		"MO", "MISSOURI",
		"MT", "MONTANA",
		"NE", "NEBRASKA",
		"NV", "NEVADA",
		"NH", "NEW HAMPSHIRE",
		"NJ", "NEW JERSEY",
		"NM", "NEW MEXICO",
		"NY", "NEW YORK",
		"NC", "NORTH CAROLINA",
		"ND", "NORTH DAKOTA",
		"MP", "NORTHERN MARIANA ISLANDS",
		"OH", "OHIO",
		"OK", "OKLAHOMA",
		"OR", "OREGON",
		"PW", "PALAU",
		"PA", "PENNSYLVANIA",
		"PR", "PUERTO RICO",
		"RI", "RHODE ISLAND",
		"SC", "SOUTH CAROLINA",
		"SD", "SOUTH DAKOTA",
		"TN", "TENNESSEE",
		"TX", "TEXAS",
		"UT", "UTAH",
		"VT", "VERMONT",
		"VI", "VIRGIN ISLANDS",
		"VA", "VIRGINIA",
		"WA", "WASHINGTON",
		"WV", "WEST VIRGINIA",
		"WI", "WISCONSIN",
		"WY", "WYOMING"
	});    
    
}
