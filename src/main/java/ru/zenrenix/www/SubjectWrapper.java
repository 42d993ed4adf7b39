package ru.zenrenix.www;

import java.util.List;

/**
 * One answer of a server request passed through a subject: whether it succeeded and the list it
 * brought (may be null).
 */
public class SubjectWrapper {
    private final boolean success;
    private final List<?> list;

    public SubjectWrapper(boolean success, List<?> list) {
        this.success = success;
        this.list = list;
    }

    public boolean getSuccess() {
        return success;
    }

    public List<?> getList() {
        return list;
    }
}
