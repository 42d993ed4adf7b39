/*
 * Click callback without arguments; unlike View.OnClickListener, it receives no view.
 */
package ru.zenrenix.www.interfaces;

public interface IOnClickListener {
    void onClick();
}
