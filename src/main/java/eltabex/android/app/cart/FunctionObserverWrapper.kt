/*
 * Adapts a Kotlin function into a LiveData Observer that passes each new value to that function.
 */
package eltabex.android.app.cart

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserverWrapper(private val function: (Any?) -> Unit) : Observer<Any?>,
    FunctionAdapter {
    override fun onChanged(o: Any?) {
        function.invoke(o)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Equality and hash follow the wrapped function, so two wrappers around the same function
     * count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Observer<*>
                && other is FunctionAdapter && (getFunctionDelegate() == other.getFunctionDelegate()))
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
