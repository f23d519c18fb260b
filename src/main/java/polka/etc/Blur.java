/*
 * Declares an empty class with no fields, methods or behavior.
 */
package polka.etc;

public class Blur
{
}
