/*
 * Keeps a window of a shared Parcel, from startPos to endPos, as a run of field records, each an
 * int size covering the whole record, an int id, then the payload. Writers bracket a payload with
 * startField, which first closes any open field, and endField, which patches the size; readers use
 * seekField to hop record by record; fork opens a nested section.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

/**
 * A representation of a subsection of a Parcel object's data.
 */
public class ParcelSection extends ParcelSectionBase {

    public final Parcel parcel;
    public final int startPos, endPos;
    public final String prefix;
    public int currentId = -1, readPos = 0;
    public final SparseIntArray offsets = new SparseIntArray();

    @Override
    public boolean seekField(int fieldId) {
        int position = -1;
        while (readPos < endPos) {
            parcel.setDataPosition(readPos);
            int size = parcel.readInt();
            int id = parcel.readInt();
            // size counts from the header, so a record at 0 with size 20 puts the next header at
            // 20; readPos also passes a found field, so later seeks only look forward.
            readPos += size;
            if (id == fieldId) {
                position = parcel.dataPosition();
                break;
            }
        }
        if (position == -1)
            return false; // Invalid field
        parcel.setDataPosition(position);
        return true;
    }

    @Override
    public void startField(int fieldId) {
        endField();
        currentId = fieldId;
        offsets.put(currentId, parcel.dataPosition());
        parcel.writeInt(0); // Placeholder size
        parcel.writeInt(currentId);
    }

    public ParcelSection(Parcel mostOuterParcel, int firstPos, int lastPos, String prefix) {
        this.parcel = mostOuterParcel;
        startPos = firstPos;
        endPos = lastPos;
        readPos = startPos;
        this.prefix = prefix;
    }

    @Override
    public void endField() {
        if (currentId < 0) {
            return;
        }
        int fieldStart = offsets.get(currentId);
        int fieldEnd = parcel.dataPosition();
        parcel.setDataPosition(fieldStart);
        // The size includes the 8-byte header: a field started at 40 and ended at 64 records 24.
        parcel.writeInt(fieldEnd - fieldStart);
        parcel.setDataPosition(fieldEnd);
    }

    @Override
    public ParcelSectionBase fork() {
        return new ParcelSection(this.parcel,
                this.parcel.dataPosition(),
                this.readPos == this.startPos ? this.endPos : this.readPos,
                this.prefix + "  ");
    }
}
