package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * String consumer holding a MainActivity and a Runnable. It passes both, followed by each accepted
 * value, to a static method of MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda64 implements Consumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Runnable f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda64(MainActivity mainActivity, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = runnable;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The Runnable is only passed along here, not run.
        MainActivity.$r8$lambda$TsTy_UtOj2sO_FvY8vuowNqlUY0(this.f$0, this.f$1, (String) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
