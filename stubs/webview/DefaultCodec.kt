// Stand-in for the Flutter embedding's standard message codec; the channel stand-in passes
// messages as plain objects, so it only marks which codec a channel was given.
package webview

class DefaultCodec(val kind: Int)
