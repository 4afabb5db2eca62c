package com.evvera.common.utils;

/**
 * Holder for a generic type parameter.
 * @param <T> the generic type
 */
public class TypeHolder<T> {
}
