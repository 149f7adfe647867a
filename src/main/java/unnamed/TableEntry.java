package unnamed;

final class TableEntry {
    int highNibble;
    int lowNibble;
    int value;

    /** Takes nothing from the reader; TableReader fills the fields. */
    TableEntry(BitReader reader) {
    }
}
