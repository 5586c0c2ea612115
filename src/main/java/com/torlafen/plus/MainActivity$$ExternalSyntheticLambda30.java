package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * String consumer that forwards each value, together with its MainActivity, to a static method of
 * MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda30 implements Consumer {
    public final MainActivity activity;

    public MainActivity$$ExternalSyntheticLambda30(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
        // A non-String argument fails with ClassCastException.
        MainActivity.openLink(this.activity, (String) value);
    }

    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
