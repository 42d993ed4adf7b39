package ru.zenrenix.www.Storage.Candidate

/**
 * Unix times of the dates picked in the driver form; 0 = none picked.
 */
class CandidateDates {
    var birthDateInt: Int = 0
    var licenseExpireInt: Int = 0
}
