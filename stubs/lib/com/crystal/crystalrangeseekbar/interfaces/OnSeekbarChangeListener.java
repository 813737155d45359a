/* Stand-in for CrystalRangeSeekbar's listener (not served by the registry): told each new value of a CrystalSeekbar. */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
