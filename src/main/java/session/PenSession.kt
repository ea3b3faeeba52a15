package session

/** A pen session slot the stream manager holds; nothing in the app fills it yet. */
class PenSession
