package app.ble.core

/** A stream reader slot the stream manager holds; nothing in the app fills it yet. */
class PenStreamReader
