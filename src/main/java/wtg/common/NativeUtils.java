/*
 * Loads a named native library into the process, choosing the method by runtime. On Android it
 * goes through the system library path; elsewhere a library bundled as a JAR resource is copied to
 * a temporary file and loaded by absolute path. isAndroid picks the branch, loadLibraryFromJar
 * does the extraction, and ShutdownHook.Install runs once either branch returns without throwing.
 */
package wtg.common;

import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeUtils
{
   private NativeUtils ()
   {
   }

   public static boolean isAndroid ()
   {
      // Android runtimes report Dalvik or ART here, compared ignoring case; a missing property
      // counts as not Android.
      final String vmname = System.getProperty ("java.vm.name");
      return vmname != null && (vmname.equalsIgnoreCase ("Dalvik") || vmname.equalsIgnoreCase ("art"));
   }

   public static void loadLibrary (final String libname)
   {
      if (isAndroid ())
      {
         // Below API level 19 the shared C++ runtime is loaded explicitly and first, so it is
         // already in the process when libname is linked.
         if (Build.VERSION.SDK_INT < 19)
         {
            System.loadLibrary ("c++_shared");
         }
         System.loadLibrary (libname);
      }
      else
      {
         try
         {
            // Off Android the library comes from the JAR, e.g. "foo" maps to "/Native/libfoo.so".
            // An IO failure is printed and raised as the link error a missing library gives.
            loadLibraryFromJar ("/Native/lib" + libname + ".so");
         }
         catch (IOException e)
         {
            e.printStackTrace ();
            throw new UnsatisfiedLinkError (e.toString ());
         }
      }
      ShutdownHook.Install ();
   }

   // Copies a library bundled in the JAR to a temporary file and loads it from there.
   private static void loadLibraryFromJar (final String path) throws IOException
   {
      if (!path.startsWith ("/"))
      {
         throw new IllegalArgumentException ("The path has to be absolute (start with '/').");
      }

      // For "/Native/libfoo.so" the last part is "libfoo.so"; splitting at the first dot only
      // gives prefix "libfoo" and suffix ".so", while "libfoo.so.1" would give suffix ".so.1". A
      // path of just "/" splits to nothing, so filename stays null.
      final String[] parts = path.split ("/");
      final String filename = (parts.length > 1) ? parts[parts.length - 1] : null;

      String prefix = "";
      String suffix = null;
      if (filename != null)
      {
         final String[] temp = filename.split ("\\.", 2);
         prefix = temp[0];
         suffix = (temp.length > 1) ? "." + temp[temp.length - 1] : null;
      }

      // File.createTempFile rejects prefixes shorter than three characters, so this is checked
      // first with a clearer message.
      if (filename == null || prefix.length () < 3)
      {
         throw new IllegalArgumentException ("The filename has to be at least 3 characters long.");
      }

      // removed when the JVM exits normally
      final File temporaryFile = File.createTempFile (prefix, suffix);
      temporaryFile.deleteOnExit ();

      if (!temporaryFile.exists ())
      {
         throw new FileNotFoundException ("File " + temporaryFile.getAbsolutePath () + " does not exist.");
      }

      final byte[] buffer = new byte[1024];
      final InputStream readBridgeLib = NativeUtils.class.getResourceAsStream (path);

      if (readBridgeLib == null)
      {
         throw new FileNotFoundException ("File " + path + " was not found inside JAR.");
      }

      final OutputStream writeBridgeLib = new FileOutputStream (temporaryFile);
      try
      {
         int read;
         while ((read = readBridgeLib.read (buffer)) != -1)
         {
            writeBridgeLib.write (buffer, 0, read);
         }
      }
      finally
      {
         writeBridgeLib.close ();
         readBridgeLib.close ();
      }

      // Loading waits until both streams are closed, so the copied file is complete on disk.
      System.load (temporaryFile.getAbsolutePath ());
   }

}
