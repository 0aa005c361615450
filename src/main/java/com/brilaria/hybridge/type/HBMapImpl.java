/*
 * Implements the bridge map on top of org.json's JSONObject, so values live in the JSONObject's
 * own key-value store and toJsonString is simply its JSON text. Every typed put method funnels
 * through putRaw, which prints and swallows JSONException instead of throwing. The getters use the
 * opt family, so an absent key yields null, 0, false or NaN rather than an exception. JSONObject
 * itself is not Serializable, so custom writeObject and readObject copy the entries through a
 * LinkedHashMap.
 */
package com.brilaria.hybridge.type;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BridgeArray;
import unnamed.BridgeList;
import unnamed.JsCallback;
import unnamed.ReadableHBMap;

class HBMapImpl extends JSONObject implements WritableHBMap, Serializable {
    @Override
    public int getInt(String key) {
        // Unlike JSONObject.getInt, this never throws: optInt yields 0 when the key is absent or
        // its value can't be read as a number.
        return super.optInt(key);
    }

    @Override
    public String getString(String key) {
        // Goes through the overridden get, which uses opt, so a missing key returns null;
        // non-string values are converted with toString, e.g. an Integer 5 becomes "5".
        Object obj = get(key);
        return obj == null
                ? null
                : obj instanceof String
                ? (String)obj
                : obj.toString();
    }

    @Override
    public Set<String> keySet(){
        // Copies the keys into a new HashSet, so changing the result leaves the map untouched, and
        // iteration follows HashSet order, not insertion order.
        HashSet<String> keySet = new HashSet<>();
        Iterator<String> keysIterator = super.keys();
        while (keysIterator.hasNext()){
            keySet.add(keysIterator.next());
        }
        return keySet;
    }

    @Override
    public JSONObject put(String key, Object value) {
        // A failed put shows up only as a printed stack trace; the map is returned either way, so
        // chained calls carry on after a failure.
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public JsCallback getCallback(String key) {
        // Returns null both for an absent key and for a value of any other type, whereas getArray
        // and getMap cast directly.
        if(this.get(key) != null
                && (this.get(key) instanceof JsCallback)){
            return (JsCallback) this.get(key);
        }
        return null;
    }

    // 写入值，吞掉 JSONException
    public final void putRaw(String key, Object value){
        try {
            // org.json rejects, for example, a NaN or infinite double with JSONException; the
            // value is then simply not stored.
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return super.optInt(key, defaultValue);
    }

    public HBMapImpl() {}

    // JSONObject is not Serializable, so the entries are written and read here.
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Entries are written in keySet order, which is HashSet order, and each value must itself
        // be Serializable or writing fails with NotSerializableException.
        LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
        for (String key : keySet()) {
            entries.put(key, get(key));
        }
        out.writeObject(entries);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java serialization has already run JSONObject's no-arg constructor, as the first
        // non-serializable superclass, so the internal store exists and putRaw can refill it.
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) in.readObject()).entrySet()) {
            putRaw(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void putDouble(String key, double value) {
        putRaw(key, value);
    }

    @Override
    public String toJsonString() {
        return toString();
    }

    @Override
    public BridgeArray getArray(String key) {
        // A direct cast: an absent key gives null, but a value of another type throws
        // ClassCastException.
        return (BridgeArray) get(key);
    }

    @Override
    public void putObject(String key, ReadableHBMap value) {
        putRaw(key, value);
    }

    @Override
    public Object get(String key) {
        return super.opt(key);
    }

    @Override
    public boolean getBoolean(String key) {
        return super.optBoolean(key);
    }

    @Override
    public double getDouble(String key) {
        return super.optDouble(key);
    }

    @Override
    public void putList(String key, BridgeList value) {
        putRaw(key, value);
    }

    @Override
    public boolean isEmpty() {
        return super.length() == 0;
    }

    @Override
    public boolean isNull(String key) {
        return super.isNull(key);
    }

    @Override
    public void putNestedMap(String key, WritableHBMap value) {
        putRaw(key, value);
    }

    @Override
    public void putNull(String key) {
        // org.json's put removes the key when the value is null, so afterwards the key is absent
        // and isNull reports true for it.
        putRaw(key, null);
    }

    @Override
    public boolean optBoolean(String key, boolean defaultValue) {
        return super.optBoolean(key, defaultValue);
    }

    @Override
    public double optDouble(String key, double defaultValue) {
        return super.optDouble(key, defaultValue);
    }

    @Override
    public int optInt(String key, int defaultValue) {
        return super.optInt(key, defaultValue);
    }

    @Override
    public String optString(String key, String defaultValue) {
        return super.optString(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putRaw(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        putRaw(key, value);
    }

    @Override
    public void putString(String key, String value) {
        putRaw(key, value);
    }

    @Override
    public ReadableHBMap getMap(String key) {
        return (ReadableHBMap) get(key);
    }

    @Override
    public void putCallback(String key, JsCallback value) {
        putRaw(key, value);
    }
}
