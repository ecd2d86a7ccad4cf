// Stands in for com.pf.common.utility.RotationProvider of the vendor common library: gives a rotation in degrees.
package com.pf.common.utility;

public interface RotationProvider {
    float getRotation();
}
