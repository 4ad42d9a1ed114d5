/*
 * Ends the whole process with exit status zero when invoked as a function.
 */
package net.alrato.android.ui.main

import kotlin.system.exitProcess

internal object ExitAction : () -> Unit {
	override fun invoke() {
		exitProcess(0)
	}
}
