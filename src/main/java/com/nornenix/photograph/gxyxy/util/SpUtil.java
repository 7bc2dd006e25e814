/*
 * Thin wrappers over one private SharedPreferences file, which sp(context) opens again on every
 * call. Writes use apply, so they reach disk later while reads see the new value at once. Lists
 * are stored as strings: putList serialises them with ObjectOutputStream and Base64, getList
 * undoes both steps, and removeSaveValue clears any key.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * SharedPreferences 存取工具；列表以 Java 序列化后的 Base64 字符串保存
 */
public class SpUtil {
    /**
     * Every getter and setter shares this one file name, so changing it makes all stored values
     * unreachable.
     */
    private static final String NAME = "config";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as an empty string here, not null.
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    /**
     * 保存列表（元素须可序列化）；null 即删除
     */
    public static void putList(Context context, String key, List list) {
        // Removing the key on null makes getList return null, just as for a key that was never
        // written.
        if (list == null) {
            removeSaveValue(context, key);
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // Every element must be Serializable. Otherwise writeObject throws
            // NotSerializableException, the catch below swallows it, and the previously stored
            // value stays.
            oos.writeObject(list);
            // close flushes the stream's buffered data into bos; reading bos before that could
            // give incomplete bytes.
            oos.close();
            putString(context, key, Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取列表，没有或读取失败时返回 null
     */
    public static <T> List<T> getList(Context context, String key) {
        // The empty default also marks "nothing stored", so an empty string saved under this key
        // with putString also returns null.
        String str = getString(context, key, "");
        if (str.isEmpty()) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT)));
            // This cast is unchecked: element types are not verified, so a wrong T only shows up
            // when the elements are used.
            return (List<T>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // Corrupt text, or a stored class that can no longer be read, also gives null.
            return null;
        }
    }

    public static void removeSaveValue(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
