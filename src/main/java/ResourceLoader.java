/*
 * Opens a named resource as a stream, looked up from the classpath root through the String class.
 */
import java.io.InputStream;

public final class ResourceLoader
{
    public static final InputStream open(String s)
    {
        return openResource(s);
    }

    private static InputStream openResource(String s)
    {
        return s.getClass().getResourceAsStream("/" + s);
    }
}
