package com.dravibex.iwop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java-serialized objects kept as Base64 strings in SharedPreferences.
 * The preferences file is named by key; the entry is subKey, or key itself when there is no subKey.
 */
public class SerializationSpUtils {

    public static boolean serializationWithSP(Object obj, String key) {
        return serializationWithSP(obj, key, key);
    }

    public static boolean serializationWithSP(Object obj, String key, String subKey) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.close();
            String value = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            return SharedPreferencesUtils.getSharedPreferences(key).edit().putString(subKey, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Object deserializationWithSP(Context context, String key) {
        return deserializationWithSP(context, key, key);
    }

    /**
     * @return the stored object, or null when nothing is stored or it can no longer be read
     */
    public static Object deserializationWithSP(Context context, String key, String subKey) {
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        String value = sp.getString(subKey, null);
        if (value == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            Object obj = ois.readObject();
            ois.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes everything stored under key, sub keys included.
     */
    public static void clear(String key) {
        SharedPreferencesUtils.getSharedPreferences(key).edit().clear().commit();
    }
}
