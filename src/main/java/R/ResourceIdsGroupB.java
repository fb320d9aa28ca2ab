/*
 * Declares three consecutive integer resource identifiers as compile-time constants.
 */
package R;

public abstract class ResourceIdsGroupB {
    public static final int firstResourceId=0x7f06005d,
        secondResourceId=0x7f06005e,
        thirdResourceId=0x7f06005f;
}
