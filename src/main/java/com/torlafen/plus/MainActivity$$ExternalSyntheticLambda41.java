package com.torlafen.plus;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * String consumer holding a MainActivity and two fixed Strings. It passes all three, followed by
 * each accepted value, to a static method of MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda41 implements Consumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda41(MainActivity mainActivity, String str, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // f$1 and f$2 keep their constructor order.
        MainActivity.$r8$lambda$J6sd16VTLx8kgsRLpKB3_IzG_JY(this.f$0, this.f$1, this.f$2, (String) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
