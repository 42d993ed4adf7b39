package ru.zenrenix.www.Storage.Candidate

/**
 * State of the candidate. NEW, REJECTED and CONFIRMED come from the server; STOPPED (the driver
 * stopped waiting) and ERROR (no saved candidate) are set by the app.
 */
enum class CandidateState(val state: String) {
    NEW("new"),
    REJECTED("rejected"),
    CONFIRMED("confirmed"),
    STOPPED("stopped"),
    ERROR("error")
}
