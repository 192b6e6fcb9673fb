/*
 * Checks the byte layout ParcelWriter produces by writing fields into an Android Parcel, rewinding
 * to position 0 and reading the raw ints back in order. Each test recycles its parcel at the end.
 */
package parcel.write;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {
	@Test
	public void headedFieldsReadBack() {
		Parcel parcel = Parcel.obtain();
		int start = ParcelWriter.beginObjectHeader(parcel);
		ParcelWriter.writeInt(parcel, 2, 7);
		ParcelWriter.writeBoolean(parcel, 3, true);
		ParcelWriter.writeLong(parcel, 4, 1L << 40);
		ParcelWriter.writeString(parcel, 5, "abc", false);
		ParcelWriter.finishObjectHeader(parcel, start);
		int end = parcel.dataPosition();

		parcel.setDataPosition(0);
		// The object header word comes first, then its length, where end - 8 counts every byte
		// after these two ints.
		assertEquals(0xFFFF4F45, parcel.readInt());
		assertEquals(end - 8, parcel.readInt());
		// A short field header packs the payload size into the top 16 bits and the field id into
		// the bottom 16, so 0x00040002 is 4 bytes of field 2 and 0x00080004 is 8 bytes of field 4.
		assertEquals(0x00040002, parcel.readInt());
		assertEquals(7, parcel.readInt());
		assertEquals(0x00040003, parcel.readInt());
		assertEquals(1, parcel.readInt());
		assertEquals(0x00080004, parcel.readInt());
		assertEquals(1L << 40, parcel.readLong());
		// 0xFFFF in the size half means the size follows as its own int, as it does for a string
		// of variable length.
		assertEquals(0xFFFF0005, parcel.readInt());
		int size = parcel.readInt();
		int at = parcel.dataPosition();
		assertEquals("abc", parcel.readString());
		assertEquals(size, parcel.dataPosition() - at);
		parcel.recycle();
	}

	@Test
	public void nullIsAnEmptyHeaderOrNothing() {
		Parcel parcel = Parcel.obtain();
		ParcelWriter.writeString(parcel, 6, null, true);
		ParcelWriter.writeBundle(parcel, 7, null, false);
		ParcelWriter.writeIntArray(parcel, 8, null, false);
		// Only field 6 writes anything. A null with the flag true leaves one header int of id 6
		// and size 0 (4 bytes), while the two nulls with false write nothing.
		assertEquals(4, parcel.dataPosition());
		parcel.setDataPosition(0);
		assertEquals(6, parcel.readInt());
		parcel.recycle();
	}

	@Test
	public void parcelableElementsCarryTheirSizeAndNullsAZero() {
		Parcel parcel = Parcel.obtain();
		ParcelWriter.writeParcelableList(parcel, 9, Arrays.asList(new Point(1, 2), null), false);
		parcel.setDataPosition(0);
		assertEquals(0xFFFF0009, parcel.readInt());
		// The field size of 20 is the count int, then for the Point its own size int and its two
		// coordinate ints, then a single zero int for the null element.
		assertEquals(4 + 4 + 8 + 4, parcel.readInt());
		assertEquals(2, parcel.readInt());
		assertEquals(8, parcel.readInt());
		Point point = new Point();
		point.readFromParcel(parcel);
		assertEquals(new Point(1, 2), point);
		assertEquals(0, parcel.readInt());
		parcel.recycle();
	}
}
