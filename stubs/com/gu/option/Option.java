// Replacement for com.gu.option, which no registry serves: an optional value with only the members
// the directory chooser library calls.
package com.gu.option;

import java.util.NoSuchElementException;

public final class Option<T> {

    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        if (value == null)
            throw new NoSuchElementException("none");
        return value;
    }

    public void foreach(UnitFunction<? super T> function) {
        if (value != null)
            function.apply(value);
    }
}
