/*
 * Holds a single integer resource identifier as a compile-time constant.
 */
package R;

public abstract class ResourceIdsGroupA {
	public static final int resourceId = 0x7f03010e;
}
