/*
 * Declares OMActivityDelegate, an interface with no members.
 */
package net.alrato.omnisinterface

@Suppress("unused")
interface OMActivityDelegate
