package app.audio

import app.channel.MessageChannel

/** Sends a player's events to the Dart side: each one a message holding the event name and its map. */
class EventChannel(val channel: MessageChannel) {
    fun sendEvent(event: String, arguments: Map<String, Any>) {
        channel.send(hashMapOf("event" to event, "arguments" to arguments), null)
    }
}
