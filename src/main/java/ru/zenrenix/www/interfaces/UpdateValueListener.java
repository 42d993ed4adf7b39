/*
 * Callback passing one untyped value; DriverInfo calls it with null.
 */
package ru.zenrenix.www.interfaces;

public interface UpdateValueListener {
    void update(Object value);
}
