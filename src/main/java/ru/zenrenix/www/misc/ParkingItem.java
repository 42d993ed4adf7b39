package ru.zenrenix.www.misc;

/**
 * A parking (taxi rank) of the parking grid. needUpdate marks an item whose data changed since its
 * button was drawn; the grid clears it after redrawing the button.
 */
public class ParkingItem {
    public int id;
    public String name;
    public boolean needUpdate = true;

    public ParkingItem(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
