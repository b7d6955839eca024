/*
 * Subclasses build the Bundle a new fragment receives as its arguments.
 */
package cz.jalmevel.cityguide.experimental

import android.os.Bundle

/**
 * Base of a fragment's companion object that supplies the arguments of a new instance.
 */
abstract class IFragmentCreator {
    abstract fun createArgs(): Bundle
}
