package net.alrato.omnisinterface

import org.json.JSONObject

/**
 * Returns null instead of throwing when the key is missing.
 */
fun JSONObject.tryGet(name: String) = if (this.has(name)) this[name] else null
