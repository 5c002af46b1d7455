/*
 * A TaskListener that discards the response of both completion and failure.
 */
package eltabex.android.app.cart

import plobalapps.android.baselib.listener.TaskListener

class SilentTaskListener : TaskListener {
    override fun onTaskCompleted(response: Any) {
    }

    override fun onTaskFailed(response: Any) {
    }
}
