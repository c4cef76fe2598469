/*
 * Three transport priority levels, ordinals 0 to 2 in declared order.
 */
package unnamed;

public enum TransportPriority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
