package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * String consumer that forwards each value, together with its MainActivity, to a static method of
 * MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda56 implements Consumer {
    public final MainActivity activity;

    public MainActivity$$ExternalSyntheticLambda56(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object current) {
        // A non-String argument fails with ClassCastException.
        MainActivity.onCurrentPin(this.activity, (String) current);
    }

    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
