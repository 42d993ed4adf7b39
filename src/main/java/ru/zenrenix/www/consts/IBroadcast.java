/*
 * Marker interface with no members; implementing it adds no methods.
 */
package ru.zenrenix.www.consts;

public interface IBroadcast {
}
