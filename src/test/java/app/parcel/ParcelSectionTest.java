/*
 * Writes tagged fields into a Parcel through ParcelSection and reads them back by id. The first
 * test covers seeking in any order and an id that was never written. The second covers a nested
 * section written with fork, and checks that seeking inside it stays within the outer field.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelSectionTest {

    @Test
    public void fieldsAreReadBackById() {
        Parcel parcel = Parcel.obtain();
        ParcelSection writer = new ParcelSection(parcel, 0, 0, "");
        // Starting field 7 ends field 1, so no endField is needed between them.
        writer.startField(1);
        parcel.writeString("clan");
        writer.startField(7);
        parcel.writeInt(42);
        writer.endField();

        // seekField leaves the parcel positioned at the field's data, so the plain readInt right
        // after it returns 42.
        ParcelSection reader = new ParcelSection(parcel, 0, parcel.dataPosition(), "");
        assertTrue(reader.seekField(7));
        assertEquals(42, parcel.readInt());
        // An id that was never written gives false.
        assertFalse(new ParcelSection(parcel, 0, parcel.dataSize(), "").seekField(3));

        // A fresh section seeks field 1, which lies before field 7.
        reader = new ParcelSection(parcel, 0, parcel.dataSize(), "");
        assertTrue(reader.seekField(1));
        assertEquals("clan", parcel.readString());
        parcel.recycle();
    }

    @Test
    public void forkReadsANestedSection() {
        Parcel parcel = Parcel.obtain();
        ParcelSection writer = new ParcelSection(parcel, 0, 0, "");
        writer.startField(1);
        // The nested writer puts field 10 inside field 1's data, and writer.startField(2) then
        // closes field 1.
        ParcelSectionBase nestedWriter = writer.fork();
        nestedWriter.startField(10);
        parcel.writeInt(7);
        nestedWriter.endField();
        writer.startField(2);
        parcel.writeInt(8);
        writer.endField();

        ParcelSection reader = new ParcelSection(parcel, 0, parcel.dataSize(), "");
        assertTrue(reader.seekField(1));
        ParcelSectionBase nested = reader.fork();
        assertTrue(nested.seekField(10));
        assertEquals(7, parcel.readInt());
        assertFalse(nested.seekField(2)); // the outer field is past the nested section
        assertTrue(reader.seekField(2));
        assertEquals(8, parcel.readInt());
        parcel.recycle();
    }
}
