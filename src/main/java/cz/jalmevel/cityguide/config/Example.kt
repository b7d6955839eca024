/*
 * Shape that BaseConfig decodes from Remote Config JSON for Example fields.
 */
package cz.jalmevel.cityguide.config

data class Example(val id: Int, val text: String)
