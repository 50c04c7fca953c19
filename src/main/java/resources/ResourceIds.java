/*
 * Declares a single integer constant, messageId, fixed at compile time.
 */
package resources;

public final class ResourceIds {
	public static final int messageId = 0x7f110448;
}
