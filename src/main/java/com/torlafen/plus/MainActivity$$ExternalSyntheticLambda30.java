package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * String consumer that forwards each value, together with the MainActivity held in f$0, to a
 * static method of MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda30 implements Consumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda30(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A non-String argument fails with ClassCastException.
        MainActivity.$r8$lambda$8FnF5zhZowqi_3znVKEgh_NMlVQ(this.f$0, (String) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
