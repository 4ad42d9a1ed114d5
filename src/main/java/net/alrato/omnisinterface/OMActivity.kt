/*
 * An empty class that implements the OMActivityDelegate interface.
 */
package net.alrato.omnisinterface

@Suppress("unused")
class OMActivity : OMActivityDelegate
