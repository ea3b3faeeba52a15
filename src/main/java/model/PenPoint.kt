package model

/**
 * One pen event as BlePenManager builds it; DeviceBridge sends the fields in this order.
 * label: receive state, id: 0 down / 1 move / 2 up / -24 second press, x: device address,
 * y and pressure: the coordinates, tilt: force, time: stroke number, color: timestamp,
 * down: offline data in range, size and rank: offline total and current.
 */
class PenPoint(
    val label: Int,
    val id: Int,
    val x: String?,
    val y: Int,
    val pressure: Int,
    val tilt: Int,
    val time: Int,
    val color: Long,
    val down: Boolean,
    val size: Int,
    val rank: Int
)
