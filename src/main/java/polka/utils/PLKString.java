/*
 * Small string helpers.
 */
package polka.utils;

public class PLKString
{
    public static boolean isEmpty(String string)
    {
        // Whitespace is not empty here: " " returns false.
        return string == null || string.isEmpty();
    }

    public static String uuid()
    {
        // Delegates to PLKHash.
        return PLKHash.uuid();
    }
}
