/*
 * Callback that passes one untyped object to updateRow.
 */
package ru.zenrenix.www.interfaces;

public interface UpdateRowListener {
    void updateRow(Object o);
}
