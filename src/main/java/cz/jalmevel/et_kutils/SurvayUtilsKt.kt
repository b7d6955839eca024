@file:JvmName("SurvayUtilsKt")

package cz.jalmevel.et_kutils

import cz.jalmevel.et_kutils.model.Survay
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Computed again on each read, so every access builds new widget instances.
 */
val Survay.model: MyDynamicWidgetListModel
    get() = SurvayUtils.getModelForSurvay(this)

/**
 * Widgets for the first page of the survey, as [SurvayUtils.getModelForSurvay].
 */
@JvmName("getModelOf")
fun getModel(survay: Survay?): MyDynamicWidgetListModel = SurvayUtils.getModelForSurvay(survay)
