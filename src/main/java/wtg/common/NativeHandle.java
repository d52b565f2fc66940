package wtg.common;

// Base class for Java objects holding a pointer to a native object.
public class NativeHandle
{
    protected long pointer = 0;

    // Releases the native object before the Java object is collected.
    @Override
    protected void finalize() throws Throwable
    {
        clear();
        super.finalize();
    }

    @Override
    public boolean equals(final Object other)
    {
        // Handles holding pointer 0 are never equal, not even to themselves; otherwise equality is
        // by pointer alone.
        return (other instanceof NativeHandle) && pointer != 0 && ((NativeHandle) other).pointer != 0 &&
               pointer == ((NativeHandle) other).pointer;
    }

    @Override
    public int hashCode() { return (int) (pointer ^ (pointer >>> 32)); }


    public native void clear();
}
