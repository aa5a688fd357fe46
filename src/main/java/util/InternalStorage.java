package util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serializable object per file in the app's internal storage.
 */
public class InternalStorage {

    private static final String TAG = InternalStorage.class.getSimpleName();

    /**
     * Returns null when there is no such file or it cannot be read.
     */
    public static Object readObject(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public static void writeObject(Context context, String fileName, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + fileName, e);
        }
    }
}
