package unnamed;

/**
 * Properties in a table: index[] holds each property's value directly or as a pointer into strings
 * or offsets.
 */
public final class PackedData {
    // Check if index has valid value
    public final boolean hasValue(int index) {
        // A value of 0 counts as absent, so a stored zero reads the same as missing.
        return this.index[index] != 0;
    }
    
    // Get string value from index
    public final String getString(int index) {
        return strings[this.index[index]];
    }
    
    // Get integer value from index
    public final int getInt(int index) {
        return this.index[index];
    }
    
    // Get integer array value from index
    public final int[] getIntArray(int index) {
        int valueIndex = this.index[index];
        int dataStart = offsets[valueIndex];
        // offsets[v] is the start and offsets[v + 1] is the length, so each entry takes two ints;
        // it is not a start/end pair.
        int dataLength = offsets[valueIndex + 1];
        
        int[] resultArray = new int[dataLength];
        for (int i = 0; i < dataLength; i++) {
            resultArray[i] = values[dataStart + i];
        }
        
        return resultArray;
    }
    
    // Array of strings
    public String[] strings;
    
    // Offsets for integer data
    public int[] offsets;
    
    // Values array
    public int[] values;
    
    // Index array
    public int[] index;
}
