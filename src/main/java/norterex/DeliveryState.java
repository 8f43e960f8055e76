/*
 * Lists three delivery states; their declaration order fixes each constant's ordinal.
 */
package norterex;

enum DeliveryState {
    PENDING,
    DELIVERED,
    CLOSED;
}
