/*
 * Stores single Serializable objects or lists as Java-serialized files named by a key. When no
 * directory is given, it uses the app's internal files directory; the shorter overloads just pass
 * a null dir. Every method rejects a null context or empty key up front. Writers delete any
 * existing file and recreate it, so a key holds only the last value written. getCache reads the
 * file back with an unchecked cast and deletes it when deserialization reports an
 * IllegalArgumentException.
 */
package com.taltarex.uniplugin.components;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class ObjectCache {
    public static boolean hasCache(Context context, String key) {
        return hasCache(context, key, null);
    }

    public static boolean hasCache(Context context, String key, File dir) {
        if (context == null || TextUtils.isEmpty(key)) {
            return false;
        }

        if (dir == null) {
            dir = context.getFilesDir();
        }

        // The key is used directly as the file name, so a key containing a separator points into a
        // subdirectory.
        File file = new File(dir, key);
        return file.exists();
    }

    public static void removeCache(Context context, String key) {
        removeCache(context, key, null);
    }

    public static void removeCache(Context context, String key, File dir) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }

        if (dir == null) {
            dir = context.getFilesDir();
        }

        File file = new File(dir, key);
        if (file.exists()) {
            file.delete();
        }
    }


    public static boolean addCache(Context context, String key, Serializable t) {
        return addCache(context, key, t, null);
    }

    public static boolean addCache(Context context, String key, Serializable t, File dir) {
        if (context == null || TextUtils.isEmpty(key) || t == null) {
            return false;
        }

        if (dir == null) {
            dir = context.getFilesDir();
        }

        File file = new File(dir, key);
        // Deleting first lets createNewFile succeed; if deletion fails, createNewFile returns
        // false and the method reports failure without writing.
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            boolean newFile = file.createNewFile();
            if (!newFile) {
                return false;
            }
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            // flush hands the buffered serialized bytes to fos before the finally block closes
            // fos.
            out.writeObject(t);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public static boolean addListCache(Context context, String key, List<? extends Serializable> list) {
        return addListCache(context, key, list, null);
    }

    /**
     * Same steps as addCache, but the whole list is written as one object, so getCache must read
     * it back as a List of the element type.
     */
    public static boolean addListCache(Context context, String key, List<? extends Serializable> list, File dir) {
        if (context == null || TextUtils.isEmpty(key) || list == null) {
            return false;
        }

        if (dir == null) {
            dir = context.getFilesDir();
        }

        File file = new File(dir, key);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            boolean newFile = file.createNewFile();
            if (!newFile) {
                return false;
            }
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            out.writeObject(list);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }


    public static <T> T getCache(Context context, String key) {
        return getCache(context, key, null);
    }

    /**
     * 读取
     *
     * @return null if can't read file
     */
    public static <T> T getCache(Context context, String key, File dir) {
        FileInputStream inputStream = null;
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }

        if (dir == null) {
            dir = context.getFilesDir();
        }

        // Without a dir this looks in the internal files dir, so a read must pass the same dir
        // that was used when the object was written.
        File file = new File(dir, key);

        if (!file.exists()) {
            return null;
        }

        try {
            inputStream = new FileInputStream(file);
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            // The cast is unchecked: T is inferred from the caller's target, so a stored object of
            // another type throws ClassCastException where the result is assigned, not here.
            return (T) objectInputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            removeCache(context, key, dir);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
