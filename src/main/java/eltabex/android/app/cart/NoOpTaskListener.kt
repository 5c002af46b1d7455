/*
 * A TaskListener whose completion and failure callbacks both ignore the response.
 */
package eltabex.android.app.cart

import plobalapps.android.baselib.listener.TaskListener

class NoOpTaskListener : TaskListener {
    override fun onTaskCompleted(response: Any) {
    }

    override fun onTaskFailed(response: Any) {
    }
}
