/*
 * Stores the imported content's record as a Room row and reads it as an XML element, keyed by
 * guid. On re-import, rows are matched by updatableGuid and merged with updateFrom.
 */
package cz.jalmevel.et_importer.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Xml

/**
 * Information about the imported content itself; updateContentUrl is the URL the next import
 * downloads from instead of the default one.
 */
@Entity
@Xml(name = "Content")
class Content(
        @PrimaryKey @Attribute var guid: Long,
        @Attribute var updateContentUrl: String? = null
) : IUpdatable<Content> {

    // Content without a guid (-1) and without an update URL, for the XML parser; Room uses the
    // primary constructor
    @Ignore
    constructor() : this(-1L)

    /**
     * The guid is both the primary key and the merge key.
     */
    override val updatableGuid: Long
        get() = guid

    /**
     * A missing update URL in new keeps the stored one.
     */
    override fun updateFrom(new: Content) {
        // Only the URL is merged. The guid is the matching key and never changes here.
        if (new.updateContentUrl != null) updateContentUrl = new.updateContentUrl
    }
}
