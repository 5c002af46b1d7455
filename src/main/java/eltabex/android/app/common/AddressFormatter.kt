package eltabex.android.app.common

object AddressFormatter {
    /**
     * An address part on a line of its own.
     */
    fun formatLine(line: String): String = "\n" + line
}
