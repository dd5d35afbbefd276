package zero.resource.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Small helpers that map and filter Iterables.
 */
public class Lists
{
   /**
    * Returns a list of values that have had "function" applied to them
    * 
    * @param self
    *           values to apply function to
    * @param function
    *           function to apply
    * @return list of mapped values
    */
   public static <T> List<T> collect( Iterable<T> self, Function<T, T> function )
   {
      // Uses a new ArrayList on each call, so the result never shares storage with self.
      return collect( self, new ArrayList<T>(), function );
   }

   /**
    * Returns a list of values that have had "function" applied to them
    * 
    * @param self
    *           values to apply function to
    * @param list
    *           list to store items in
    * @param function
    *           function to apply
    * @return list of mapped values
    */
   public static <T> List<T> collect( Iterable<T> self, List<T> list, Function<T, T> function )
   {
      // Appends to the given list without clearing it and returns that same list. The function
      // must map T to T.
      Iterator<T> iter = self.iterator();

      while ( iter.hasNext() )
      {
         list.add( function.apply( iter.next() ) );
      }

      return list;
   }

   /**
    * Extracts values from the list based on the "condition" match
    * 
    * @param self
    *           values from which to extract T'
    * @return a list of T' from self for which "function" is true
    */
   public static <T> List<T> findAll( Iterable<T> self, Function<T, Boolean> function )
   {
      // Filters into a new ArrayList, keeping iteration order.
      return findAll( self, new ArrayList<T>(), function );
   }

   /**
    * Extracts values from the list based on the "condition" match
    * 
    * @param self
    *           values from which to extract T'
    * @return a list of T' from self for which "function" is true
    */
   public static <T> List<T> findAll( Iterable<T> self, List<T> list, Function<T, Boolean> function )
   {
      // Existing contents of list are kept. Matches are appended in iteration order, and self is
      // not changed.
      for ( T value : self )
      {
         if ( Truth.check( function.apply( value ) ) )
         {
            list.add( value );
         }
      }

      return list;
   }
}
