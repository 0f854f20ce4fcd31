/*
 * Stand-in for the Wear OS complications data library (androidx.wear.watchface.complications.data),
 * which no registry here serves. It holds only what GlucoseComplicationProviderService uses; built
 * data keeps what was set, so that its reader (the watch face, or a test) can see it.
 */
package androidx.wear.watchface.complications.data

import android.app.PendingIntent
import android.graphics.drawable.Icon

/**
 * Only three types; the library's ComplicationType has more, such as NO_DATA, SMALL_IMAGE and
 * MONOCHROMATIC_IMAGE.
 */
enum class ComplicationType { SHORT_TEXT, LONG_TEXT, RANGED_VALUE }

class PlainComplicationText private constructor(val text: CharSequence) {
    class Builder(private val text: CharSequence) {
        fun build() = PlainComplicationText(text)
    }

    override fun toString() = text.toString()
}

class MonochromaticImage private constructor(val image: Icon) {
    class Builder(private val image: Icon) {
        fun build() = MonochromaticImage(image)
    }
}

abstract class ComplicationData internal constructor(
    val type: ComplicationType,
    val contentDescription: PlainComplicationText,
    val tapAction: PendingIntent?
)

/** What the short and the long text kinds share. */
abstract class TextComplicationData internal constructor(type: ComplicationType, builder: TextBuilder<*>) :
    ComplicationData(type, builder.contentDescription, builder.tapAction) {
    val text = builder.text
    val title = builder.title
}

abstract class TextBuilder<D : TextComplicationData> internal constructor(
    internal val text: PlainComplicationText,
    internal val contentDescription: PlainComplicationText
) {
    internal var title: PlainComplicationText? = null
    internal var tapAction: PendingIntent? = null
    fun setTitle(title: PlainComplicationText?) = apply { this.title = title }
    fun setTapAction(tapAction: PendingIntent?) = apply { this.tapAction = tapAction }
    abstract fun build(): D
}

class ShortTextComplicationData private constructor(builder: Builder) :
    TextComplicationData(ComplicationType.SHORT_TEXT, builder) {
    /**
     * Takes only PlainComplicationText, where the library's builder accepts any ComplicationText,
     * such as time-difference text.
     */
    class Builder(text: PlainComplicationText, contentDescription: PlainComplicationText) :
        TextBuilder<ShortTextComplicationData>(text, contentDescription) {
        override fun build() = ShortTextComplicationData(this)
    }
}

class LongTextComplicationData private constructor(builder: Builder) :
    TextComplicationData(ComplicationType.LONG_TEXT, builder) {
    class Builder(text: PlainComplicationText, contentDescription: PlainComplicationText) :
        TextBuilder<LongTextComplicationData>(text, contentDescription) {
        override fun build() = LongTextComplicationData(this)
    }
}

/**
 * Has no title or small image, both of which the library's ranged value data can carry.
 */
class RangedValueComplicationData private constructor(
    val value: Float,
    val min: Float,
    val max: Float,
    val text: PlainComplicationText?,
    val monochromaticImage: MonochromaticImage?,
    contentDescription: PlainComplicationText,
    tapAction: PendingIntent?
) : ComplicationData(ComplicationType.RANGED_VALUE, contentDescription, tapAction) {
    class Builder(
        private val value: Float,
        private val min: Float,
        private val max: Float,
        private val contentDescription: PlainComplicationText
    ) {
        private var text: PlainComplicationText? = null
        private var monochromaticImage: MonochromaticImage? = null
        private var tapAction: PendingIntent? = null
        fun setText(text: PlainComplicationText?) = apply { this.text = text }
        fun setMonochromaticImage(image: MonochromaticImage?) = apply { this.monochromaticImage = image }
        fun setTapAction(tapAction: PendingIntent?) = apply { this.tapAction = tapAction }
        fun build() = RangedValueComplicationData(value, min, max, text, monochromaticImage, contentDescription, tapAction)
    }
}
