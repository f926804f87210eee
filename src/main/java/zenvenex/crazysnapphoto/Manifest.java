/*
 * Holds the C2D_MESSAGE permission name as a string constant for code to reference.
 */
package zenvenex.crazysnapphoto;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "C2D_MESSAGE";
    }
}
