package app.parcel;

/** A section of a Parcel's data, written and read as fields tagged with an id. */
public abstract class ParcelSectionBase {
    /** Moves the read position to the data of the field, returning false where there is none. */
    public abstract boolean seekField(int fieldId);

    /** Ends the current field, if any, and starts writing the field. */
    public abstract void startField(int fieldId);

    /** Ends the field being written. */
    public abstract void endField();

    /** A section that reads the data nested at the current position. */
    public abstract ParcelSectionBase fork();
}
