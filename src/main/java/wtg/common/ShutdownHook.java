package wtg.common;

/**
 * Runs pending finalizers when the JVM exits, so that NativeHandle objects release their native
 * objects first.
 */
class ShutdownHook
{
   private static boolean installed = false;

   public static synchronized void Install ()
   {
      if (installed)
      {
         return;
      }
      installed = true;
      Runtime.getRuntime ().addShutdownHook (new Thread ()
      {
         @Override
         public void run ()
         {
            System.gc ();
            System.runFinalization ();
         }
      });
   }
}
