package callback

/** The counts a pen-up frame reports: total dots, total, pen-down and pen-up errors. */
data class PointError(var code: Int = 0, var x: Int = 0, var y: Int = 0, var pressure: Int = 0)
