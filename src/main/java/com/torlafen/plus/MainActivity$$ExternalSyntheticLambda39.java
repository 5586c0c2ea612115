/*
 * Consumer that passes each string it receives as the next value to MainActivity.onNewPin,
 * together with the activity and the current string captured at construction.
 */
package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda39 implements Consumer {
    public final MainActivity activity;
    public final String current;

    public MainActivity$$ExternalSyntheticLambda39(MainActivity activity, String current) {
        this.activity = activity;
        this.current = current;
    }

    @Override
    public final void accept(Object next) {
        // current stays fixed for the object's lifetime.
        MainActivity.onNewPin(this.activity, this.current, (String) next);
    }

    /**
     * Chaining follows the standard Consumer contract: this consumer runs first, then the given
     * one.
     */
    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
