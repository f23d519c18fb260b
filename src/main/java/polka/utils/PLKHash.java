/*
 * Supplies random identifiers.
 */
package polka.utils;

import java.util.UUID;

public class PLKHash
{
    public static String uuid()
    {
        // A random UUID: 36 characters, with hyphens.
        return UUID.randomUUID().toString();
    }
}
