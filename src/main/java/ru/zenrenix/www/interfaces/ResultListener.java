/*
 * Callback that hands back an int code together with an untyped result object.
 */
package ru.zenrenix.www.interfaces;

public interface ResultListener {
    void onResult(int resultCode, Object result);
}
