/*
 * Creates fragments by reflection from a fully qualified class name, given directly or read from a
 * string resource, and attaches an optional arguments bundle. Each variant calls the public
 * no-argument constructor and returns null if the class is missing, lacks that constructor, fails
 * to construct, or is not of the requested type. The reified variants cast to the caller's type,
 * while the plain one and its context-first wrapper return Fragment.
 */
@file:JvmName("NavigationControllerKt")

package cz.jalmevel.cityguide

import android.content.Context
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun Context.getFragmentX(@StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): Fragment? {
    // The resource is read outside the try, so a missing resource id throws instead of returning
    // null.
    val fragmentClassName = getString(fragmentClassNameRes)
    return try {
        (Class.forName(fragmentClassName).getConstructor().newInstance() as? Fragment)
            ?.apply {
                if (argsBundle != null) {
                    arguments = argsBundle
                }
            }
    } catch (e: Exception) {
        // Any exception from class lookup, constructor lookup or instantiation ends as null, so
        // callers must handle a missing fragment.
        null
    }
}

/**
 * Because T is reified, the as? T cast really checks the type and gives null on a mismatch.
 */
inline fun <reified T : Fragment> Context.getFragment(@StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): T? {
    val fragmentClassName = getString(fragmentClassNameRes)
    return try {
        (Class.forName(fragmentClassName).getConstructor().newInstance() as? T)
            ?.apply {
                if (argsBundle != null) {
                    arguments = argsBundle
                }
            }
    } catch (e: Exception) {
        null
    }
}

inline fun <reified T : Fragment> Context.getFragment(fragmentClassName: String, argsBundle: Bundle? = null): T? {
    return try {
        (Class.forName(fragmentClassName).getConstructor().newInstance() as? T)
            ?.apply {
                if (argsBundle != null) {
                    arguments = argsBundle
                }
            }
    } catch (e: Exception) {
        null
    }
}

/**
 * The same as [Context.getFragmentX], called with the context as the first argument.
 */
@JvmName("getFragmentXOf")
fun getFragmentX(context: Context, @StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): Fragment? =
    context.getFragmentX(fragmentClassNameRes, argsBundle)
