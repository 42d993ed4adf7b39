package ru.zenrenix.www.misc;

/**
 * State of the taximeter of the current order. Inited: ready, not yet started; Started: counting;
 * Stoped: paused by the driver; Waiting: waiting for the client; Terminated: the trip is finished
 * and the bill is shown.
 */
public enum TaximeterState {
    None,
    Inited,
    Started,
    Stoped,
    Waiting,
    Terminated;

    public boolean isNone() {
        return this == None;
    }

    public boolean isInited() {
        return this == Inited;
    }

    public boolean isStarted() {
        return this == Started;
    }

    public boolean isStoped() {
        return this == Stoped;
    }

    public boolean isWaiting() {
        return this == Waiting;
    }

    public boolean isTerminated() {
        return this == Terminated;
    }
}
