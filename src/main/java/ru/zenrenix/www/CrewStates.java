package ru.zenrenix.www;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.CrewState;

/**
 * The crew states the driver can choose from. The list arrives from the dispatch server; the
 * listener (the state menu) gets it when it registers and whenever it changes.
 */
public class CrewStates {

    public interface UpdateCrewStateListListener {
        void update(ArrayList<CrewState> list);
    }

    private static ArrayList<CrewState> crewStateList = new ArrayList<>();
    private static UpdateCrewStateListListener updateCrewStateListListener;

    /**
     * Registers the listener and gives it the current list at once.
     */
    public static void setUpdateCrewStateListListener(UpdateCrewStateListListener listener) {
        updateCrewStateListListener = listener;
        if (listener != null)
            listener.update(new ArrayList<>(crewStateList));
    }

    /**
     * Takes a new list of states and passes it on.
     */
    public static void setCrewStateList(ArrayList<CrewState> list) {
        crewStateList = list != null ? list : new ArrayList<CrewState>();
        if (updateCrewStateListListener != null)
            updateCrewStateListListener.update(new ArrayList<>(crewStateList));
    }

    /**
     * Reports the chosen state to the dispatcher; the server answers with a new list.
     */
    public static void sendCrewState(int id) {
        Network.getInstance().sendCrewState(id);
    }
}
