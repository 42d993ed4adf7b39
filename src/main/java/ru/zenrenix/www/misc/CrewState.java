package ru.zenrenix.www.misc;

/**
 * A state the crew can report to the dispatcher ("free", "busy", ...), as the server lists them.
 */
public class CrewState {
    public int id;
    public String name;

    public CrewState(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
