// Stands in for com.pf.common.utility.CapacityUnit of the vendor common library: storage size units.
package com.pf.common.utility;

public enum CapacityUnit {
    BYTES(1L), KBS(1024L), MBS(1024L * 1024L);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    /** The amount, given in the source unit, in this unit. */
    public long convert(long amount, CapacityUnit source) {
        return amount * source.bytes / bytes;
    }

    public long toBytes(long amount) {
        return amount * bytes;
    }

    public long toMBs(long amount) {
        return MBS.convert(amount, this);
    }
}
