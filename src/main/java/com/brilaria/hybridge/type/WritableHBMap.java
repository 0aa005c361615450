/*
 * Adds typed setters to ReadableHBMap; the nested Create class gives code outside this package a
 * public, instantiable form of the package-private HBMapImpl.
 */
package com.brilaria.hybridge.type;

import unnamed.BridgeList;
import unnamed.JsCallback;
import unnamed.ReadableHBMap;

public interface WritableHBMap extends ReadableHBMap {
        void putBoolean(String key, boolean value);
        void putInt(String key, int value);
        void putDouble(String key, double value);
        void putString(String key, String value);
        void putCallback(String key, JsCallback value);
        void putObject(String key, ReadableHBMap value);
        void putList(String key, BridgeList value);
        void putNestedMap(String key, WritableHBMap value);
        void putNull(String key);

        /**
         * Declares nothing of its own, so new WritableHBMap.Create() behaves exactly like
         * HBMapImpl.
         */
        class Create extends HBMapImpl{

        }
}
