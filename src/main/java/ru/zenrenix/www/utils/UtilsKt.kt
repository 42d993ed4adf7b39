/*
 * Helpers that throw on null or build new lists by mapping or filtering, each copying results in
 * input order into a freshly created ArrayList. The source list is never modified.
 */
@file:JvmName("UtilsKt")

package ru.zenrenix.www.utils

/**
 * Throws IllegalArgumentException with a fixed message instead of returning null.
 */
fun <T : Any> requireNotNull(t: T?): T {
    if (t == null) {
        throw IllegalArgumentException("Required value was null.")
    }
    return t
}
/**
 * The destination list is presized to the input size, since mapping yields exactly one element per
 * item.
 */
inline fun <E, R> map(list: List<E>, transform: (E) -> R): List<R> {
    val destination = ArrayList<R>(list.size)
    for (item in list) {
        destination.add(transform(item))
    }
    return destination
}
inline fun <E, R> mapToArrayList(list: List<E>, transform: (E) -> R): ArrayList<R> {
    val destination = ArrayList<R>()
    for (item in list) {
        destination.add(transform(item))
    }
    return destination
}
inline fun <E> filter(list: List<E>, predicate: (E) -> Boolean): List<E> {
    val destination = ArrayList<E>()
    for (item in list) {
        if (predicate(item)) {
            destination.add(item)
        }
    }
    return destination
}
inline fun <E> filterToArrayList(list: List<E>, predicate: (E) -> Boolean): ArrayList<E> {
    val destination = ArrayList<E>()
    for (item in list) {
        if (predicate(item)) {
            destination.add(item)
        }
    }
    return destination
}
