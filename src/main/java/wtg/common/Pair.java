/*
 * Holds two mutable values of independent types, compared and hashed by content, with null handled
 * in either field.
 */
package wtg.common;

public class Pair<A, B>
{
   public A first;
   public B second;

   public Pair (A first, B second)
   {
      this.first = first;
      this.second = second;
   }

   @Override
   public boolean equals (Object other)
   {
      return (other instanceof Pair<?, ?>) &&
             (first == ((Pair<?, ?>) other).first ||
              (first != null &&
               ((Pair<?, ?>) other).first != null &&
               first.equals (((Pair<?, ?>) other).first))) &&
             (second == ((Pair<?, ?>) other).second ||
              (second != null &&
               ((Pair<?, ?>) other).second != null &&
               second.equals (((Pair<?, ?>) other).second)));
   }

   @Override
   public int hashCode ()
   {
      int hash = 0;

      final int firstHash = first != null ? first.hashCode () : 0;
      final int secondHash = second != null ? second.hashCode () : 0;

      // XOR makes the hash symmetric: Pair(a,b) and Pair(b,a) hash alike, and a pair whose halves
      // hash equally hashes to 0.
      hash = firstHash ^ secondHash;

      return hash;
   }

   @Override
   public String toString ()
   {
      return "Pair(" + first + "," + second + ")";
   }
}
