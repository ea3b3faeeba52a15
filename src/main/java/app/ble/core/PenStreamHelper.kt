package app.ble.core

/** A stream helper slot the stream manager holds; nothing in the app fills it yet. */
class PenStreamHelper
