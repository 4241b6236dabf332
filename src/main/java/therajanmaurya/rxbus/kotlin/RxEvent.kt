package therajanmaurya.rxbus.kotlin

/**
 * The events sent over [RxBus].
 */
class RxEvent {

    /** A request by tag (open a screen, change a page, close a screen), with an optional value. */
    data class EventMainActivity(val tag: Int, val value: Any = "")

    /** Data brought by a push notification or a merchant search, by tag. */
    data class EventNotifActivity(val tag: Int, val value1: Any, val value2: String)

    /** A scanned merchant QR code. */
    data class EventScanQR(val qrCode: String)
}
