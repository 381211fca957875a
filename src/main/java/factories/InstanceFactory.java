/*
 * Adds nothing to InstanceProvider; it is a distinct type for the same get.
 */
package factories;

import providers.InstanceProvider;

public interface InstanceFactory extends InstanceProvider {
}
