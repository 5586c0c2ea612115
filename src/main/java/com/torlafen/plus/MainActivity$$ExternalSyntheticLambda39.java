package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * String consumer holding a MainActivity and a fixed String. It passes both, followed by each
 * accepted value, to a static method of MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda39 implements Consumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda39(MainActivity mainActivity, String str) {
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // f$1 stays fixed for the object's lifetime.
        MainActivity.$r8$lambda$hgfMMc9h_lXC_DG07Vvx3UZVUn0(this.f$0, this.f$1, (String) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
