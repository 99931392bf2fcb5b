// Replacement for com.gu.option, which no registry serves: the member the directory chooser
// library calls.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
