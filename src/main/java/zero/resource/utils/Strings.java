/*
 * Provides small text utilities: code point conversion, per-line indentation, directory path
 * normalisation, and a family of join overloads. Every join overload funnels into the
 * Iterator-based join, which writes tokens into an Appendable with a separator only between them.
 * IOExceptions raised during joining are rethrown as StringJoinException.
 */
package zero.resource.utils;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Strings {
	
	/**
	 * Always "\n" regardless of platform, unlike fileSeperator, which comes from the running JVM;
	 * neither field is final.
	 */
	static String lineSeperator = "\n";
	static String fileSeperator = System.getProperty("file.separator");
	
	/**Converts an int defining a code point into a String.
	 * 
	 * @param codePoint
	 * @return
	 */
	public static String codePointToString(int codePoint){
		// Character.toChars yields one char for a BMP code point and a surrogate pair for a
		// supplementary one (for example, 0x1F600 gives two chars), and it throws
		// IllegalArgumentException for values outside the Unicode range.
		char[] chars = Character.toChars(codePoint);
		
		StringBuilder buffer = new StringBuilder(chars.length);
		
		for( char ch : chars){
			buffer.append(ch);
		}
		
		return buffer.toString();
	}
	
	/**Pad each line of a string with spaces.
	 * 
	 * @param str
	 * @param delimiter
	 * @param numSpaces
	 * @return
	 */
	public static String padLines(String str, String delimiter, int numSpaces ){
		// The delimiter is a regular expression for split but is appended literally below.
		// Trailing empty pieces are dropped, so "a\n\n" yields just ["a"].
		String[] lines = str.split(delimiter);
		
		StringBuilder s = new StringBuilder();
		String space =" ";		
		
		// Every line, including the last, gets the delimiter appended: "a\nb" with "\n" and 2
		// spaces becomes "  a\n  b\n". An empty input still gives one padded empty line, and a
		// numSpaces of zero or less adds no padding.
		for(String line : lines){	
			for( int i = 0;  i < numSpaces; ++i){
				s.append(space);
			}
			
			s.append(line);
			s.append(delimiter);
		}
		
		return s.toString();
	}
	
	/**Gets the line seperator.
	 * 
	 * @return
	 */
	public static String getLineSeperator(){
		return lineSeperator;
	}
	
	public static String sanitizeDirectory(String directory){
		// Appends the separator only when it is absent, so "/tmp" becomes "/tmp/" on a system
		// whose separator is "/", and repeated calls are idempotent.
		if(!directory.endsWith(fileSeperator)){
			directory = directory+fileSeperator;
		}
		
		return directory;
	}
	
	public static class StringJoinException extends RuntimeException{

		private static final long serialVersionUID = -6926269389913766991L;

		/**
		 * Private, so only the join methods here can create it; it exists to carry an Appendable's
		 * checked IOException as an unchecked exception.
		 */
		private StringJoinException(IOException cause){
			super(cause);
		}
		
	}
	  
	  public static <T extends Appendable> T join(T appendable, String seperator,
			  Iterator< ? > parts){
		  Truth.checkNotNull( appendable);
		  Truth.checkNotNull( seperator);
		  Truth.checkNotNull( parts);
		  
		  // The first token is written without a separator and each later token is preceded by
		  // one, so ["a","b","c"] with ", " gives "a, b, c". An empty iterator leaves the
		  // appendable untouched.
		  if( parts.hasNext()){
			  try {
				appendOneToken(appendable, parts.next());
				while( parts.hasNext()){
					appendable.append(seperator);
					appendOneToken(appendable, parts.next());
				}
			} catch (IOException e) {
				throw new StringJoinException(e);
			}
		  }
		  
		  return  appendable;
	  }
	  
	  public static String join(String separator, Iterable<?> tokens) {		    
		    Truth.checkNotNull(tokens);
		    return join(separator, tokens.iterator());
	  }
	  
	  public static <T extends Appendable> T join(
		      T appendable, String separator, Iterable<?> tokens) {
		       Truth.checkNotNull(tokens);
		    return join(appendable, separator, tokens.iterator());
		  }
	  
	  public static <T extends Appendable> T join(T appendable, String separator, Object[] tokens) {
		    Truth.checkNotNull(tokens);
		    return join(appendable, separator, Arrays.asList(tokens));
	  }
	 
	  
	  public static <T extends Appendable> T join(
		      T appendable, String separator, Object firstToken, Object... otherTokens) {
		    Truth.checkNotNull(otherTokens);
		    return join(appendable, separator, asList(firstToken, otherTokens));
	  }
	 
	  
	  public static String join(String separator, Object firstToken, Object... otherTokens) {
		    StringBuilder sb = new StringBuilder();
		    
		    // asList wraps the arguments as a lazy list view without copying them, and resolves to
		    // the Iterable overload of join.
		    join(sb, separator, asList(firstToken, otherTokens));
		    
		    return sb.toString();
		  }
	  
	  public static String join(String separator, Iterator<?> tokens) {
		    StringBuilder sb = new StringBuilder();
		    join(sb, separator, tokens);
		    return sb.toString();
		  }
	  
	  public static String join(String separator, Object[] tokens) {
		    Truth.checkNotNull(tokens);
		    return join(separator, Arrays.asList(tokens));
		  }
	  
	  /**Append one token .
	   * 
	   * @param appendable
	   * @param token
	   * @throws IOException
	   */
	  private static void appendOneToken( Appendable appendable, Object token) throws IOException{
		  
		  appendable.append( toCharSequence( token));
	  }
	  
	  
	  /**
	   * CharSequences are appended as they are; anything else goes through String.valueOf, so a
	   * null token is written as the text "null".
	   */
	  private static CharSequence toCharSequence(Object token) {
		   if (token instanceof CharSequence) {
			      return (CharSequence) token;
		   }else{
			   return String.valueOf(token);
		   }
	  }
	  
	  private static List<Object> asList(Object first, Object[] rest) {
		    return new AbstractList<Object>() {
		      @Override
		      public int size() {
		        return rest.length + 1;
		      }

		      @Override
		      public Object get(int index) {
		        // Index 0 maps to first and index n to rest[n-1], so the size is rest.length + 1.
		        return ( index == 0 ) ? first : rest[index - 1];
		      }
		    };
		  } 
}
