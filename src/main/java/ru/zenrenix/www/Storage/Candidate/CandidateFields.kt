package ru.zenrenix.www.Storage.Candidate

/**
 * Keys of the DriverCandidate JSON filled on the driver page.
 */
val driverFields: List<String> = listOf(
    "city", "name", "birthday", "gender", "passport", "driver_license", "driver_license_type",
    "driver_license_expire_date", "address", "phone"
)

/**
 * Keys of the DriverCandidate JSON filled on the car page.
 */
val carFields: List<String> = listOf("brand", "model", "production_year", "color", "plate")

/**
 * Categories of the driving licence offered in the driver form.
 */
fun getLicenseTypeList(): List<String> {
    return listOf("A", "B", "C", "D", "BE", "CE", "DE")
}
