package cz.jalmevel.cityguide.config

/**
 * The defect categories offered in a defect report, as a remote config value holds them (JSON).
 */
class DefectCategories(val categories: List<DefectCategory?>)
