/*
 * Callback with no arguments and no result, invoked through update().
 */
package ru.zenrenix.www.interfaces;

public interface UpdateListener {
    void update();
}
