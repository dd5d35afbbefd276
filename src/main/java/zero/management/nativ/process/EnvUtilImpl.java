package zero.management.nativ.process;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;

/**
 * This class is responsible for environment utility methods
 */

public class EnvUtilImpl implements EnvUtil
{
    private static TraceComponent tc = Tr.register(EnvUtilImpl.class, null, null);


    
	public EnvUtilImpl() {
		super();
	}
	public String getenv(String envVar) {
		return static_getenv(envVar);
	}
	
	protected static String static_getenv(String envVar)
	{
		String retVal = null;
		retVal = EnvUtilGlue.native_getenv(envVar);
		return retVal;
	}
	
	/**
	 * This routine returns a list of variables that require replacement with real values
	 */
	protected static String[] getVariables(String value)
	{
		// Each distinct name is returned once, in first-seen order, or null is returned when none
		// is found. Example: "$A/x:%B%;${C}" yields {"A", "B", "C"}.
		Vector<String> variables = new Vector<String>();
		String[] varList = null;		
		String strCopy = new String(value);		
			
		//
		// Loop thru checking for envirn vars
		//
		while (strCopy.indexOf("$") != -1 ||	// UNIX
				strCopy.indexOf("%") != -1)		// WINDOWS
		{
			int unixIdx = -1;
			int winIdx = -1;
			
			unixIdx = strCopy.indexOf("$");
			winIdx = strCopy.indexOf("%");
			
			//
			// determine if using $ or % as delimiter based on index values - whichever appears first will be delimiter
			//
			if (winIdx != -1 &&	unixIdx != -1 && unixIdx < winIdx)
			{				
				//
				// now remove up to and including environ var indicator - find end of name
				//
				strCopy = strCopy.substring(unixIdx + 1, strCopy.length());				
				int charIdx = 0;
				StringBuilder variable = new StringBuilder("");
				
				//
				// Check for opening '{' (i.e. ${xxxx}), if present then ignore it
				//
				if (strCopy.startsWith("{"))
				{
					charIdx = 1;
				}
				
				//
				// check for potential name delimiters
				//
				for (; charIdx < strCopy.length() &&
						strCopy.charAt(charIdx) != ':' && 	
						strCopy.charAt(charIdx) != ';' && 	
						strCopy.charAt(charIdx) != '/' && 	
						strCopy.charAt(charIdx) != '\\' &&
						strCopy.charAt(charIdx) != ' ' &&	
						strCopy.charAt(charIdx) != '$' && 	
						strCopy.charAt(charIdx) != '%' &&
						strCopy.charAt(charIdx) != '}'; charIdx++)
				{
					//
					// keep adding valid char to var 
					//
					variable.append(strCopy.charAt(charIdx));			
				}
				
				String possibleVar = variable.toString();				
				//
				// don't add duplicates if already in list OR if the string is actually blank
				//
				if (!variables.contains(possibleVar) && !possibleVar.trim().equals(""))
				{
					//
					// else add to list
					//				
					variables.add(possibleVar.toString());										
				} 
				
				//				
				// if we stopped because of a delimiter character then advance string to start after delimiter 
				//				
				// done with this variable - if charIdx = 0 then bad variable (i.e. ":")
				//
				if (charIdx != strCopy.length() && charIdx != 0)
				{
					strCopy = strCopy.substring(charIdx, strCopy.length());					
				}
				
			}			
			else if (winIdx != -1 &&	unixIdx != -1  && winIdx < unixIdx)			
			{
				//
				// now remove up to and including environ var indicator - find end of name
				//
				strCopy = strCopy.substring(winIdx + 1, strCopy.length());				
				int charIdx = 0;
				StringBuilder variable = new StringBuilder("");
				//
				// check for potential name delimiters
				//
				for (; charIdx < strCopy.length() &&
						strCopy.charAt(charIdx) != ':' && 	
						strCopy.charAt(charIdx) != ';' && 	
						strCopy.charAt(charIdx) != '/' && 	
						strCopy.charAt(charIdx) != '\\' &&
						strCopy.charAt(charIdx) != ' ' &&	
						strCopy.charAt(charIdx) != '$' && 	
						strCopy.charAt(charIdx) != '%' &&
						strCopy.charAt(charIdx) != '}'; charIdx++)
				{
					//
					// keep adding valid char to var 
					//
					variable.append(strCopy.charAt(charIdx));			
				}
				
				String possibleVar = variable.toString();				
				//
				// don't add duplicates if already in list OR if the string is actually blank
				//
				if (!variables.contains(possibleVar) && !possibleVar.trim().equals(""))
				{
					//
					// else add to list
					//				
					variables.add(possibleVar.toString());										
				} 
				
				//
				// if we stopped because of a delimiter character then advance string to start after delimiter 
				//				
				// done with this variable - if charIdx = 0 then bad variable (i.e. ":")
				//
				if (charIdx != strCopy.length() && charIdx != 0)
				{
					strCopy = strCopy.substring(charIdx, strCopy.length());										
				}
			}								
			else if (unixIdx != -1)
			{
				//
				// now remove up to and including environ var indicator - find end of name
				//
				strCopy = strCopy.substring(unixIdx + 1, strCopy.length());				
				int charIdx = 0;
				StringBuilder variable = new StringBuilder("");
				
				//
				// Check for opening '{' (i.e. ${xxxx}), if present then ignore it
				//
				if (strCopy.startsWith("{"))
				{
					charIdx = 1;
				}				
				
				//
				// check for potential name delimiters
				//
				for (; charIdx < strCopy.length() &&
						strCopy.charAt(charIdx) != ':' && 	
						strCopy.charAt(charIdx) != ';' && 	
						strCopy.charAt(charIdx) != '/' && 	
						strCopy.charAt(charIdx) != '\\' &&
						strCopy.charAt(charIdx) != ' ' &&	
						strCopy.charAt(charIdx) != '$' && 	
						strCopy.charAt(charIdx) != '%' &&
						strCopy.charAt(charIdx) != '}'; charIdx++)
				{
					//
					// keep adding valid char to var 
					//
					variable.append(strCopy.charAt(charIdx));			
				}
				
				String possibleVar = variable.toString();				
				//
				// don't add duplicates if already in list OR if the string is actually blank
				//
				if (!variables.contains(possibleVar) && !possibleVar.trim().equals(""))
				{
					//
					// else add to list
					//				
					variables.add(possibleVar.toString());										
				} 
				
				//
				// if we stopped because of a delimiter character then advance string to start after delimiter 
				//				
				// done with this variable - if charIdx = 0 then bad variable (i.e. ":")
				//
				if (charIdx != strCopy.length() && charIdx != 0)
				{
					strCopy = strCopy.substring(charIdx, strCopy.length());										
				}
			}
			else if (winIdx != -1)
			{
				//
				// now remove up to and including environ var indicator - find end of name
				//
				strCopy = strCopy.substring(winIdx + 1, strCopy.length());				
				int charIdx = 0;
				StringBuilder variable = new StringBuilder("");
				
				//
				// check for potential name delimiters
				//
				for (; charIdx < strCopy.length() &&
						strCopy.charAt(charIdx) != ':' && 	
						strCopy.charAt(charIdx) != ';' && 	
						strCopy.charAt(charIdx) != '/' && 	
						strCopy.charAt(charIdx) != '\\' &&  
						strCopy.charAt(charIdx) != ' ' &&	
						strCopy.charAt(charIdx) != '$' && 	
						strCopy.charAt(charIdx) != '%' &&
						strCopy.charAt(charIdx) != '}'; charIdx++)
				{
					//
					// keep adding valid char to var 
					//
					variable.append(strCopy.charAt(charIdx));			
				}
				
				String possibleVar = variable.toString();				
				//
				// don't add duplicates if already in list OR if the string is actually blank
				//
				if (!variables.contains(possibleVar) && !possibleVar.trim().equals(""))
				{
					//
					// else add to list
					//				
					variables.add(possibleVar.toString());										
				} 
				
				//
				// if we stopped because of a delimiter character then advance string to start after delimiter 
				//				
				// done with this variable - if charIdx = 0 then bad variable (i.e. ":")
				//
				if (charIdx != strCopy.length() && charIdx != 0)
				{
					strCopy = strCopy.substring(charIdx, strCopy.length());										
				}
			}														
		} // End while
		
		if (variables.size() != 0)
		{
			varList = new String[variables.size()];
			variables.copyInto(varList);
		}
		
		return varList;		
	}
	
	/**
	 * This routine replaces environment variable names with the right values
	 */
	protected static String replaceVariable(String source, String replacementVal, String variable) 
	{
		// The three forms are replaced in turn: $name, then ${name}, then %name%. Example: with
		// variable "A" and value "/x", "$A:${A}:%A%" becomes "/x:/x:/x".
		StringBuilder strBuf = new StringBuilder("");
		StringBuilder retVal = new StringBuilder(source);  
		int idx = -1;

		//
		// Find the variable name in the string and vsub in the replacement value
		//
		// Allowed:
		//  $variable
		//  ${variable}
		//  %variable%
		//
		strBuf.append("$");
		strBuf.append(variable);

		//
		// Each occurance of the variable as formatted above is replaced with the replacement value
		//		
		idx = retVal.toString().indexOf(strBuf.toString());
		// Each search resumes after the previous match or inserted value, so every occurrence is visited once.
		while (idx != -1) 
		{
			int end = idx + strBuf.length();
			// Only a whole name is replaced, not the start of a longer name
			if (end == retVal.length() || ":;/\\ $%}".indexOf(retVal.charAt(end)) != -1)
			{
				retVal.replace(idx, end, replacementVal);
				end = idx + replacementVal.length();
			}
			//
			// Look for more
			//
			idx = retVal.indexOf(strBuf.toString(), end);
		}

		// ${variable}
		strBuf.delete(0, strBuf.length());
		strBuf.append("${").append(variable).append("}");
		idx = retVal.toString().indexOf(strBuf.toString());
		while (idx != -1) 
		{
			retVal.replace(idx, idx + strBuf.length(), replacementVal);
			//
			// Look for more
			//
			idx = retVal.indexOf(strBuf.toString(), idx + replacementVal.length());
		}

		// %variable%
		strBuf.delete(0, strBuf.length());
		strBuf.append("%").append(variable).append("%");
		idx = retVal.toString().indexOf(strBuf.toString());
		while (idx != -1) 
		{
			retVal.replace(idx, idx + strBuf.length(), replacementVal);
			//
			// Look for more
			//
			idx = retVal.indexOf(strBuf.toString(), idx + replacementVal.length());
		}
		return retVal.toString();
	}
	
	public String[] expandEnvironment(String[] env) {
		return static_expandEnvironment(env);
	}
	
	public String[] getEnvironment() {
		return static_getEnvironment();
	}
	
	/**
	 * Expands the variable references in each NAME=value entry, using values from earlier
	 * entries first and the process environment otherwise.
	 */
	protected static String[] static_expandEnvironment(String[] env)
	{
		if (tc.isEntryEnabled()) { Tr.entry(tc, "static_expandEnvironment()"); }
		// A null or empty env, or one holding only nulls, is returned unchanged.
		String[] modArray = env;
		Hashtable<String, String> envTable = new Hashtable<String, String>();
		
		if (env != null && env.length > 0)
		{
			//
			// copy all expanded entries to the hashtable first
			//
			for (int i=0; i<env.length; i++) 
			{
				if (env[i] != null) 
				{
					String tempValue = new String(env[i]);
					// Every non-null entry must contain '='. Otherwise indexOf returns -1 and
					// substring throws StringIndexOutOfBoundsException.
					String varName = tempValue.substring(0, tempValue.indexOf("="));
					//
					// get list of vars that require replacement from this string
					//
					String[] vars = getVariables(tempValue);
					
					//
					// if there are vars to replace, check table, if not found then look up the environment
					//
					if (vars != null)
					{
						String varValue = null;
						//
						// for each var to be replaced, lookup the value from this hashtable - maybe there already
						//
						for (int k=0; k<vars.length; k++)
						{
							String varToSubstitute = vars[k];
							
							// Values from earlier entries take precedence over the process
							// environment, so entry order matters. Example: {"A=/x", "B=$A/y"}
							// gives B=/x/y. A reference to an entry that comes later is looked up
							// in the process environment instead.
							varValue = envTable.get(varToSubstitute);
							
							//
							// if not found then lookup in system env
							//
							if (varValue == null)
							{
								varValue = static_getenv(varToSubstitute);
							}
							// A self-reference such as PATH=$PATH:/bin is skipped, so it stays in
							// the value unexpanded; so does a variable that is set nowhere.
							if(!varName.equals(varToSubstitute) && varValue != null)
								tempValue = replaceVariable(tempValue, varValue, varToSubstitute);
						}
					}
					
					// A later entry with the same name overwrites an earlier one, so the result
					// holds one entry per name.
					envTable.put(varName, tempValue.substring(tempValue.indexOf("=") + 1, tempValue.length()));
				}
			} // Endfor
			
			if (!envTable.isEmpty())
			{
				//
				//  Now use the Hashtable to create the final expanded environment array
				//
				
				Enumeration<String> vars = envTable.keys();
				
				// The output follows Hashtable enumeration order, not input order. Null entries
				// are dropped.
				modArray = new String[envTable.size()];
				int arrayPos = 0;
								
				while ( vars.hasMoreElements() )
				{
					//
					// Create the string representation
					//
					String key = vars.nextElement();
					modArray[arrayPos] = key + "=" + envTable.remove(key);
					if (tc.isDebugEnabled()) Tr.debug(tc, "Environment array entry [" + arrayPos + "] is: [" + modArray[arrayPos] + "]");
					arrayPos++;
				}
			}
		}
		envTable.clear();
		envTable = null;
		
		if (tc.isEntryEnabled()) { Tr.exit(tc, "static_expandEnvironment()"); }
		return modArray;
	}
	
	
	
	/**
	 * Returns all environment variables known to native code, or null if none are returned.
	 */
	protected static String[] static_getEnvironment()
	{
		String[] retVal = null;
		Object[] temp = (Object[])EnvUtilGlue.native_getentireenv();
		if (temp != null)
		{			
			retVal = (String[])temp;    	
		}
		return retVal;
	}
	
	
}
