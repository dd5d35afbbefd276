package zero.resource.utils;

/**
 * Methods to fetch and use functions
 * 
 */
public class Functions
{

   /**
    * 
    * @return <T,V> A generic function that calls the toString() method on fields
    */
   public static <T> Function<T, String> tostring()
   {

      // Throws NullPointerException when applied to null.
      return new Function<T, String>()
      {

         /**
          * @see zero.resource.utils.Function#apply(java.lang.Object)
          */
         @Override
         public String apply( T value )
         {
            return value.toString();
         }
      };
   }

   /**
    * 
    * Returns a function matching <string, string> that trims the target string
    * 
    * @return A value mapping function from String to String
    */
   public static Function<String, String> trimString()
   {

      // Throws NullPointerException on a null string. Only leading and trailing characters are
      // removed.
      return new Function<String, String>()
      {

         @Override
         public String apply( String value )
         {
            return value.trim();
         }
      };
   }

   /**
    * Returns a function matching <T,T> that simply returns the target value
    * 
    * @return A value mapping function from T to T
    */
   public static <T> Function<T, T> identity()
   {

      // Returns the same reference it is given, without copying.
      return new Function<T, T>()
      {

         @Override
         public T apply( T value )
         {
            return value;
         }
      };
   }

}
