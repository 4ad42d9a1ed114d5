/*
 * Tags the errors passed to onScafHandlerError with the step that raised them.
 */
package net.alrato.omnisinterface.offline

/**
 * What the SCAF handler was doing when an error arose.
 */
enum class ScafAction {
    CheckLocalHTML,
}
