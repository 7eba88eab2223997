/*
 * Single-method function from an input T to a result R.
 */
package net.quaritor.mobicontrol.util.functional.function;

/**
 * Turns an input of type T into a result of type R.
 */
public interface Filter<R, T> {
    R filter(T input);
}
