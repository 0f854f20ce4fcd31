package com.example.dialightwear

data class GlucoseData(
    val sgv: Int,              // Glucose value in mg/dL
    val delta: Double,         // Change from previous reading
    val direction: String,     // Trend direction (up, down, flat, etc.)
    val mills: Long,           // Timestamp in milliseconds
    val device: String? = null,
    val dateString: String? = null
) {
    // Convert mg/dL to mmol/L (divide by 18)
    fun toMmol(): Double = sgv / 18.0
    /**
     * Same factor as toMmol; a delta of 9 mg/dL gives 0.5 mmol/L.
     */
    fun deltaToMmol(): Double = delta / 18.0
}
