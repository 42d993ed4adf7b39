package ru.zenrenix.www.Storage.Shift;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of shifts (start dialog, plan, history)
 */
public class ShiftList extends ArrayList<Shift> {
    private static final long serialVersionUID = 1L;

    public Shift getById(int shiftID) {
        for (Shift shift : this) {
            if (shift.shiftID == shiftID) return shift;
        }
        return null;
    }

    /** Sorts in place, the shift being worked first, then by start time; returns this list */
    public ShiftList sort() {
        Collections.sort(this, new Comparator<Shift>() {
            @Override
            public int compare(Shift s1, Shift s2) {
                if (s1.isWork() != s2.isWork()) return s1.isWork() ? -1 : 1;
                return Integer.compare(s1.startTime, s2.startTime);
            }
        });
        return this;
    }
}
