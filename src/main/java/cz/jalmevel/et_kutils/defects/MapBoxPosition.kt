package cz.jalmevel.et_kutils.defects

/**
 * A position picked on an indoor map: x and y on the map, the map's id and the floor's name.
 */
class MapBoxPosition(
    val x: Float,
    val y: Float,
    val mapId: String?,
    val floorName: String?
)
