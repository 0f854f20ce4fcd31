/*
 * Holds the result of a glucose trend analysis: rise and fall flags, plus the rate and total
 * change.
 */
package com.example.dialightwear

data class GlucoseChangeEvent(
    val isRapidRise: Boolean,
    val isRapidFall: Boolean,
    val changeRate: Float,
    val absoluteChange: Float,
    val durationMinutes: Int        // time span of analysis
)
