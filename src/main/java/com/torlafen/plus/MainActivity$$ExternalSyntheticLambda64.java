/*
 * Consumer that passes each entered PIN string to MainActivity.unlockAndOpen, along with the
 * activity and Runnable captured at construction.
 */
package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda64 implements Consumer {
    public final MainActivity activity;
    public final Runnable then;

    public MainActivity$$ExternalSyntheticLambda64(MainActivity activity, Runnable then) {
        this.activity = activity;
        this.then = then;
    }

    /**
     * The Runnable is passed on without being run; unlockAndOpen decides whether it runs.
     */
    @Override
    public final void accept(Object pin) {
        MainActivity.unlockAndOpen(this.activity, this.then, (String) pin);
    }

    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
