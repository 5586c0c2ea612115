package com.torlafen.plus;

import j$.util.function.BiConsumer$_CC;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * BiConsumer that forwards a String and a JSONObject, together with its MainActivity, to a static
 * method of MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda31 implements BiConsumer {
    public final MainActivity activity;

    public MainActivity$$ExternalSyntheticLambda31(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object type, Object slide) {
        // Arguments of any other type fail with ClassCastException.
        MainActivity.openPromo(this.activity, (String) type, (JSONObject) slide);
    }

    @Override
    public BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer$_CC.$default$andThen(this, biConsumer);
    }
}
