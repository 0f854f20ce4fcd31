package com.example.dialightwear

/**
 * Integer sgv and Double delta differ from HistoryEntry's Float fields, so values are converted
 * when stored.
 */
data class GlucoseResponse(
    val sgv: Int,                    // Значение глюкозы
    val delta: Double,               // Изменение с предыдущего значения
    val direction: String,           // Направление изменения
    val mills: Long,                 // Временная метка в миллисекундах
    val device: String? = null,      // Устройство (опционально)
    val dateString: String? = null   // Дата в строковом формате
)
