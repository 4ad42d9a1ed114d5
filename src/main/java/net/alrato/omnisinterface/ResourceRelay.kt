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
     * Without a context this returns the fallback s, which may be null.
     */
    fun getString(context: Context?, resID: Int, s: String? = null): String? = context?.resources?.getString(resID) ?: s

    /**
     * With no context or no matching string resource, this returns s, or STRING_NOT_FOUND(name)
     * when s is null.
     */
    fun getString(context: Context?, string: String?, s: String? = null): String {
        if (context == null) return s ?: "STRING_NOT_FOUND($string)"
        val res = context.resources
        return try {
            res.getString(res.getIdentifier(string, "string", context.packageName))
        } catch (e: Resources.NotFoundException) {
            s ?: "STRING_NOT_FOUND($string)"
        }
    }
}
