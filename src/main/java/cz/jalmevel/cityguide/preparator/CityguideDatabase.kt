/*
 * Declares the Room database over the preparator entities, exposes one DAO per entity group, and
 * hands out a single cached instance. getDatabase builds the instance on its first call. Depending
 * on its flag and the config, it seeds the database from a bundled asset and allows destructive
 * migration. Later calls return the cached instance and ignore their arguments. The schema version
 * comes from the build config.
 */
package cz.jalmevel.cityguide.preparator

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import cz.jalmevel.cityguide.BuildConfig
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.data.dao.CommandDao
import cz.jalmevel.et_importer.data.converter.PreparatorConverter
import cz.jalmevel.et_importer.data.dao.ContentDao
import cz.jalmevel.et_importer.data.model.Content
import cz.jalmevel.et_kutils.appContext

@Database(
    entities = [Item::class, Section::class, Content::class, Option::class, Date::class, Contact::class, ContactCard::class, Attribute::class, Control::class, Command::class],
    version = BuildConfig.DATABASE_VERSION,
    exportSchema = false
)
@TypeConverters(PreparatorConverter::class)
abstract class CityguideDatabase : RoomDatabase()
{
    abstract fun optionDao(): OptionDao
    abstract fun itemDao(): ItemDao
    abstract fun contentDao(): ContentDao
    abstract fun dateDao(): DateDao
    abstract fun contactCardDao(): ContactCardDao
    abstract fun contactDao(): ContactDao
    abstract fun sectionDao(): SectionDao
    abstract fun attributeDao(): AttributeDao
    abstract fun controlDao(): ControlDao
    abstract fun commandDao():CommandDao

    companion object
    {
        private var dbInstance: CityguideDatabase? = null

        @JvmStatic
        fun getDatabase(context: Context, useAssets: Boolean): CityguideDatabase {
            if (dbInstance == null) {
                val builder = Room.databaseBuilder(
                    context.applicationContext,
                    CityguideDatabase::class.java,
                    appContext.getString(R.string.database_name)
                )

                if (useAssets)
                    // Room copies the asset only when no database file exists yet.
                    builder.createFromAsset("databases/cityguide.db")

                if (c.fallbackToDestructiveMigrationOfDB)
                    // When no migration path covers a version change, Room drops and recreates the
                    // tables, losing their data.
                    builder.fallbackToDestructiveMigration()

                dbInstance = builder
                    .build()
            }
            // Non-null here because the branch above assigns it whenever it was null.
            return dbInstance!!
        }
    }
}
