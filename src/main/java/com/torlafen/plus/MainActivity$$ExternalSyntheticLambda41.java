/*
 * Consumer that passes each received string to MainActivity.onConfirmedPin as the confirmation. It
 * sends it together with the activity and the two strings captured at construction.
 */
package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda41 implements Consumer {
    public final MainActivity activity;
    public final String current;
    public final String next;

    public MainActivity$$ExternalSyntheticLambda41(MainActivity activity, String current, String next) {
        this.activity = activity;
        this.current = current;
        this.next = next;
    }

    /**
     * The cast throws ClassCastException for any non-null argument that is not a String.
     */
    @Override
    public final void accept(Object confirmed) {
        // current and next keep their constructor order.
        MainActivity.onConfirmedPin(this.activity, this.current, this.next, (String) confirmed);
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
