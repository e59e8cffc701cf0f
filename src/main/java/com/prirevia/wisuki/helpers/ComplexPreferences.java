package com.prirevia.wisuki.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Stores whole objects as JSON strings in a SharedPreferences file. Objects put are written only
 * by commit.
 */
public class ComplexPreferences {

    private static final Gson GSON = new Gson();

    private final SharedPreferences mPreferences;
    private final SharedPreferences.Editor mEditor;

    private ComplexPreferences(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
        mEditor = mPreferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String name, int mode) {
        return new ComplexPreferences(context, name, mode);
    }

    public void putObject(String key, Object object) {
        mEditor.putString(key, GSON.toJson(object));
    }

    public void commit() {
        mEditor.commit();
    }

    /**
     * Null when nothing is stored under key.
     */
    public <T> T getObject(String key, Class<T> type) {
        String json = mPreferences.getString(key, null);
        return json == null ? null : GSON.fromJson(json, type);
    }
}
