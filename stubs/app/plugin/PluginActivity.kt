// Stand-in for the Flutter embedding's activity (a host that no registry here serves): it makes
// the messenger and lets the subclass register its channels when it is created.
package app.plugin

import android.app.Activity
import android.os.Bundle
import app.channel.BinaryMessenger
import app.channel.FlutterMessenger

open class PluginActivity : Activity() {
    val messenger = FlutterMessenger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureChannels(messenger)
    }

    open fun configureChannels(messenger: BinaryMessenger) {}
}
