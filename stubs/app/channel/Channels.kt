// Stand-in for the Flutter embedding's channels (a host that no registry here serves): messages
// travel as plain objects between the app's handlers and the Dart side's part, which is played by
// FlutterMessenger. Method replies keep the method codec's envelopes: a one-item list on success,
// [code, message, details] on error, null when the method is not implemented.
package app.channel

fun interface Reply {
    fun reply(reply: Any?)
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}

interface BinaryMessenger {
    fun send(channel: String, message: Any?, reply: Reply?)

    fun setMessageHandler(channel: String, handler: MessageHandler?)
}

class MessageChannel(
    val messenger: BinaryMessenger,
    val name: String,
    val codec: Any? = null,
    val taskQueue: Any? = null
) {
    fun send(message: Any?, reply: Reply?) = messenger.send(name, message, reply)

    fun setMessageHandler(handler: MessageHandler?) = messenger.setMessageHandler(name, handler)
}

class MethodCall(val method: String, val arguments: Any?) {
    fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}

interface MethodResult {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) =
        messenger.setMessageHandler(name, handler?.let { methodHandler ->
            MessageHandler { message, reply ->
                methodHandler.onMethodCall(message as MethodCall, object : MethodResult {
                    override fun success(result: Any?) = reply.reply(listOf(result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(listOf(errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
}

/** The messenger between the app and the Dart side: handlers by channel name, and a listener
 *  that receives every message the app sends. */
class FlutterMessenger : BinaryMessenger {
    val handlers = HashMap<String, MessageHandler>()
    var dartListener: ((String, Any?) -> Unit)? = null

    override fun send(channel: String, message: Any?, reply: Reply?) {
        dartListener?.invoke(channel, message)
        reply?.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side's send: hands the message to the app's handler on that channel. */
    fun deliver(channel: String, message: Any?, reply: Reply) {
        handlers[channel]?.onMessage(message, reply) ?: reply.reply(null)
    }
}
