/*
 * Carries either a result or a nonzero integer error code, with error 0 meaning success; makeValue
 * and makeError build the two forms, and both fields stay public and mutable.
 */
package wtg.common;

public class ValueOrError<T>
{
   public T value = null;
   public int error = 0;

   public static <U>ValueOrError<U> makeError (final int err)
   {
      final ValueOrError<U> result = new ValueOrError<> ();
      result.error = err;
      return result;
   }

   public static <U>ValueOrError<U> makeValue (final U val)
   {
      final ValueOrError<U> result = new ValueOrError<> ();
      result.error = 0;
      result.value = val;
      return result;
   }

   public boolean equals (final Object other)
   {
      // Two errors are equal when their codes match, whatever their values; two successes compare
      // values, with null equal to null; a success never equals an error.
      return (other instanceof ValueOrError<?>) && ((error != 0 && ((ValueOrError<?>) other).error != 0 && error == ((ValueOrError<?>) other).error) ||
              (error == 0 && ((ValueOrError<?>) other).error == 0 &&
               ((value != null && ((ValueOrError<?>) other).value != null && value.equals (((ValueOrError<?>) other).value)) ||
                (value == null && ((ValueOrError<?>) other).value == null))));
   }

   public int hashCode ()
   {
      final int valueHash;
      if (value != null)
      {
         valueHash = value.hashCode ();
      }
      else
      {
         valueHash = 0;
      }
      // Errors are equal by code alone, so their hash is the code alone too.
      return (error != 0) ? error : valueHash;
   }

   public String toString ()
   {
      return "ValueOrError(" + value + "," + error + ")";
   }
}
