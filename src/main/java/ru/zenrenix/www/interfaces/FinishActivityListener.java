/*
 * Single-method callback: finish() takes nothing and returns nothing.
 */
package ru.zenrenix.www.interfaces;

public interface FinishActivityListener {
    void finish();
}
