/*
 * A marker interface with no methods of its own.
 */
package camera;

public interface DeviceQuirk {
}
