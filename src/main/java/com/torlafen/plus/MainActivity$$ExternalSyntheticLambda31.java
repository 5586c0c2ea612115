package com.torlafen.plus;

import j$.util.function.BiConsumer$_CC;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * BiConsumer that forwards a String and a JSONObject, together with the MainActivity held in f$0,
 * to a static method of MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda31 implements BiConsumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda31(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // Arguments of any other type fail with ClassCastException.
        MainActivity.$r8$lambda$Z0Y4SIXI4ZdnZOJgFi3Sbs9ifbE(this.f$0, (String) obj, (JSONObject) obj2);
    }

    @Override // java.util.function.BiConsumer
    public /* synthetic */ BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer$_CC.$default$andThen(this, biConsumer);
    }
}
