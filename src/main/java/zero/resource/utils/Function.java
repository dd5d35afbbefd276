package zero.resource.utils;

/**
 * Short form for lambda expressions
 * 
 */
public interface Function<T, V>
{
   /**
    * @param value a value to be mapped and returned
    * @return the mapped and returned value
    */
   V apply( T value );
}
