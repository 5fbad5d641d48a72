/*
 * Holds a list of import sets together with a list of warning texts.
 */
package app.telvilio.core

data class ImportPlan(
    val sets: List<ImportSet>,
    val warnings: List<String>,
)
