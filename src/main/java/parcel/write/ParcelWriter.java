/*
 * Serializes fields into a Parcel in a tagged layout where every field begins with an int whose
 * low 16 bits are the caller's id and whose high 16 bits give a size. Fixed-size values (boolean,
 * int, long) put their byte size straight into that header. Variable-size values set the high bits
 * all to ones, write an int placeholder, write the payload and then go back to fill the
 * placeholder with the payload's byte count. Null references are skipped, or become a header of
 * size 0 when writeNull is set. Ids must fit in 16 bits because they share the header int with the
 * size.
 */
package parcel.write;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Writes values into a Parcel, each preceded by a header holding its field id and size.
 */
public class ParcelWriter {
    /**
     * Starts an object frame with the fixed id 20293. The returned payload start must later be
     * passed to finishObjectHeader, after all fields are written, so the frame's total length gets
     * back-filled.
     */
    public static int beginObjectHeader(@NonNull Parcel parcel) {
        return writeHeaderStart(parcel, 20293);
    }

    public static void finishObjectHeader(@NonNull Parcel parcel, int start) {
        writeObjectSize(parcel, start);
    }

    /**
     * For id 2 the header is 2 | (4 << 16) = 262146, followed by 1 or 0 as an int.
     */
    public static void writeBoolean(@NonNull Parcel parcel, int id, boolean value) {
        writeSmallHeader(parcel, id, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(@NonNull Parcel parcel, int id, @NonNull Bundle bundle, boolean writeNull) {
        // Despite the @NonNull annotation, null is handled: nothing is written unless writeNull
        // asks for a size-0 header. The other reference writers below follow the same rule.
        if (bundle == null) {
            if (writeNull) {
                writeSmallHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeaderStart(parcel, id);
        parcel.writeBundle(bundle);
        writeObjectSize(parcel, start);
    }

    public static void writeStrongBinder(@NonNull Parcel parcel, int id, @NonNull IBinder binder, boolean writeNull) {
        if (binder == null) {
            if (writeNull) {
                writeSmallHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeaderStart(parcel, id);
        parcel.writeStrongBinder(binder);
        writeObjectSize(parcel, start);
    }

    public static void writeInt(@NonNull Parcel parcel, int id, int value) {
        writeSmallHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(@NonNull Parcel parcel, int id, @NonNull int[] values, boolean writeNull) {
        if (values == null) {
            if (writeNull) {
                writeSmallHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeaderStart(parcel, id);
        parcel.writeIntArray(values);
        writeObjectSize(parcel, start);
    }

    /**
     * A long takes 8 bytes, so its header carries size 8.
     */
    public static void writeLong(@NonNull Parcel parcel, int id, long value) {
        writeSmallHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(@NonNull Parcel parcel, int id, @NonNull Parcelable parcelable, int flags, boolean writeNull) {
        if (parcelable == null) {
            if (writeNull) {
                writeSmallHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeaderStart(parcel, id);
        parcelable.writeToParcel(parcel, flags);
        writeObjectSize(parcel, start);
    }

    public static void writeString(@NonNull Parcel parcel, int id, @NonNull String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeSmallHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeaderStart(parcel, id);
        parcel.writeString(value);
        writeObjectSize(parcel, start);
    }

    public static void writeStringList(@NonNull Parcel parcel, int id, @NonNull List<String> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeSmallHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeaderStart(parcel, id);
        parcel.writeStringList(list);
        writeObjectSize(parcel, start);
    }

    public static <T extends Parcelable> void writeParcelableArray(@NonNull Parcel parcel, int id, @NonNull T[] parcelables, int flags, boolean writeNull) {
        if (parcelables == null) {
            if (writeNull) {
                writeSmallHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeaderStart(parcel, id);
        // The count comes first, then each element: a null element is just an int 0, and a
        // non-null one goes through writeParcelableElement.
        int length = parcelables.length;
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            T element = parcelables[i];
            if (element == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableElement(parcel, element, flags);
            }
        }
        writeObjectSize(parcel, start);
    }

    public static <T extends Parcelable> void writeParcelableList(@NonNull Parcel parcel, int id, @NonNull List<T> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeSmallHeader(parcel, id, 0);
            }
            return;
        }
        int start = writeHeaderStart(parcel, id);
        int size = list.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            T element = list.get(i);
            if (element == null) {
                parcel.writeInt(0);
            } else {
                // Unlike the array writer, list elements are always written with flags 0.
                writeParcelableElement(parcel, element, 0);
            }
        }
        writeObjectSize(parcel, start);
    }

    // Writes a header with a size placeholder and returns the position right after it.
    private static int writeHeaderStart(Parcel parcel, int id) {
        // -65536 is 0xFFFF0000, so for id 3 the header is 0xFFFF0003; the zero after it is the
        // size placeholder.
        parcel.writeInt(id | (-65536));
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Fills the size placeholder written just before the given start position.
    private static void writeObjectSize(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // The placeholder sits 4 bytes before start. For start 108 and end 140, 32 is written at
        // 104 and the position returns to 140, so later writes append after the payload.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    private static void writeSmallHeader(Parcel parcel, int id, int size) {
        // Sizes used here are 0, 4 and 8, so they fit in the high 16 bits beside the id.
        parcel.writeInt(id | (size << 16));
    }

    // Writes a non-null marker, then the element, then back-fills the element's size over the marker.
    private static void writeParcelableElement(Parcel parcel, Parcelable parcelable, int flags) {
        // With the marker at 200 and a payload ending at 228, the marker is overwritten with 24
        // (228 - 204), so a reader sees the element's byte length where the 1 was.
        int markerPosition = parcel.dataPosition();
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        parcel.setDataPosition(markerPosition);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
