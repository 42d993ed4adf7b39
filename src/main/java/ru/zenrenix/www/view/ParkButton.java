package ru.zenrenix.www.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatButton;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.ParkingItem;

/**
 * One parking on the parking grid. The tag holds the ParkingItem, which the grid's click
 * listener reads. The parking the driver is registered on is drawn green.
 */
public class ParkButton extends AppCompatButton {
    private ParkingItem parkingItem;

    /**
     * An empty button; the grid uses it, invisible, to fill a short row.
     */
    public ParkButton(Context context) {
        super(context);
    }

    public ParkButton(Context context, ParkingItem parkingItem, boolean isCurrent) {
        super(context);
        setAllCaps(false);
        setParkingItem(parkingItem, isCurrent);
    }

    public ParkingItem getParkingItem() {
        return parkingItem;
    }

    /**
     * Takes the new data of the same parking; whether it is the current one is read from Core.
     */
    public void updateParkingItem(ParkingItem parkingItem) {
        setParkingItem(parkingItem, parkingItem.id == Core.getCurrentParkingId());
    }

    private void setParkingItem(ParkingItem parkingItem, boolean isCurrent) {
        this.parkingItem = parkingItem;
        setTag(parkingItem);
        setText(parkingItem.name);
        setBackgroundResource(isCurrent ? R.drawable.sel_rounding_button_green : R.drawable.sel_rounding_button_blue);
    }
}
