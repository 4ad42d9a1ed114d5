package net.alrato.omnisinterface

import android.content.Context
import android.content.res.Resources

object ResourceRelay {
    fun getResources(context: Context): Resources {
        return context.resources
    }
    fun getID(context: Context, name: String, type: String): Int {
        // Returns 0 when no resource has that name and type.
        return context.resources.getIdentifier(name, type, context.packageName)
    }

    /**
     * Without a context this returns the fallback, which may be null.
     */
    fun getString(context: Context?, resID: Int, fallback: String? = null): String? = context?.resources?.getString(resID) ?: fallback

    /**
     * With no context or no matching string resource, this returns the fallback, or
     * STRING_NOT_FOUND(name) when the fallback is null.
     */
    fun getString(context: Context?, name: String?, fallback: String? = null): String {
        if (context == null) return fallback ?: "STRING_NOT_FOUND($name)"
        val res = context.resources
        return try {
            res.getString(res.getIdentifier(name, "string", context.packageName))
        } catch (e: Resources.NotFoundException) {
            fallback ?: "STRING_NOT_FOUND($name)"
        }
    }
}
