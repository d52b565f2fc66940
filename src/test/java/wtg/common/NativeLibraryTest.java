/*
 * Builds a tiny JNI library with gcc into the class path's Native folder, then checks that
 * NativeUtils.loadLibrary finds and loads it off Android; gcc must be on the PATH.
 */
package wtg.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class NativeLibraryTest {
    static native int answer();

    /** Off Android the library is copied out of the class path's /Native folder and loaded. */
    @Test
    public void loadsLibraryFromClassPath() throws Exception {
        File library = new File(new File(NativeLibraryTest.class.getResource("/").toURI()), "Native/libwtgtest.so");
        library.getParentFile().mkdirs();
        File source = File.createTempFile("wtgtest", ".c");
        // The function name follows JNI naming for NativeLibraryTest.answer, so the call below
        // binds to it and returns 42.
        Files.write(source.toPath(), "int Java_wtg_common_NativeLibraryTest_answer(void *env, void *cls) { return 42; }\n".getBytes());
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.getPath(), source.getPath()).inheritIO().start();
        assertEquals(0, gcc.waitFor());

        NativeUtils.loadLibrary("wtgtest");

        assertEquals(42, answer());
    }
}
