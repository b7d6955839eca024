/*
 * Getters that read App on every access. c and C would both compile to getC, so the capital ones
 * are named getConfig and getDatabase.
 */
@file:JvmName("Accessors")

package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.preparator.CityguideDatabase

/**
 * Short names of the loaded config and of the database (both set in App.initialize), as the code
 * reads them: c or C, db or DB.
 */
val c: Config
    get() = App.config

val C: Config
    @JvmName("getConfig")
    get() = App.config

val db: CityguideDatabase
    get() = App.database

val DB: CityguideDatabase
    @JvmName("getDatabase")
    get() = App.database
