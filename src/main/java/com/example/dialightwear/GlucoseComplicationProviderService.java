/*
 * Serves the latest glucose reading to watch-face complications. On each system request,
 * onComplicationRequest reads the value, trend and timestamp from the "dialight_prefs" preferences
 * and treats the reading as missing if it was never written or is more than five minutes old.
 * createComplicationData then builds short-text, long-text or ranged-value data, and each of these
 * opens MainActivity when tapped. updateAll, through Companion, only asks the system to request
 * new data for every complication of this service, and that request runs onComplicationRequest
 * again.
 */
package com.example.dialightwear;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.util.Log;

import androidx.wear.watchface.complications.data.ComplicationData;
import androidx.wear.watchface.complications.data.ComplicationType;
import androidx.wear.watchface.complications.data.LongTextComplicationData;
import androidx.wear.watchface.complications.data.MonochromaticImage;
import androidx.wear.watchface.complications.data.PlainComplicationText;
import androidx.wear.watchface.complications.data.RangedValueComplicationData;
import androidx.wear.watchface.complications.data.ShortTextComplicationData;
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester;
import androidx.wear.watchface.complications.datasource.ComplicationRequest;
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService;

import java.util.Locale;

import kotlin.coroutines.Continuation;

/**
 * Тайл (complication) на циферблат.
 * Данные читаются из SharedPreferences при каждом системном запросе.
 */
public final class GlucoseComplicationProviderService
        extends SuspendingComplicationDataSourceService {

    /**
     * Shared instance that does the work of updateAll(); the static field is the only place it is
     * created.
     */
    public static final Companion Companion = new Companion();

    /**
     * Static entry point that forwards to the Companion instance. It only triggers a refresh: the
     * displayed values are read later, when the system calls onComplicationRequest.
     */
    public static void updateAll(Context context) {
        Companion.updateAll(context);
    }

    @Override
    public ComplicationData getPreviewData(ComplicationType type) {
        // The editor preview uses a fixed sample with noData false, so it always shows a value and
        // a trend, for example "5.6" with a "↗" title in the short-text form.
        return createComplicationData(type, 5.6f, "FortyFiveUp", false);
    }

    /**
     * Builds and returns the data in one pass without suspending, so the continuation is never
     * resumed separately.
     */
    @Override
    public Object onComplicationRequest(ComplicationRequest request,
            Continuation<? super ComplicationData> continuation) {
        // Читаем из SharedPreferences
        SharedPreferences prefs = getSharedPreferences("dialight_prefs", Context.MODE_PRIVATE);
        // 0f stands for a missing reading, and createComplicationData treats a zero glucose
        // exactly like stale data.
        float glucose = prefs.getFloat("last_glucose", 0f);
        String direction = prefs.getString("last_direction", "Flat");
        // Keeps a non-null key for the direction switch statements, which would throw on null.
        if (direction == null) {
            direction = "Flat";
        }
        // Stored in epoch milliseconds, since it is compared directly with
        // System.currentTimeMillis().
        long timestamp = prefs.getLong("last_timestamp", 0L);

        Log.d("ComplicationService",
                "Request: glucose=" + glucose + ", direction=" + direction
                + ", timestamp=" + timestamp);

        // Данные старше 5 минут считаются устаревшими
        boolean noData = (timestamp == 0L)
                || (System.currentTimeMillis() - timestamp > 5 * 60 * 1000L);

        // For example, a reading 6 minutes old gives 360000 ms > 300000, so noData is true and the
        // face shows "!". A reading exactly 5 minutes old still counts as fresh, and a timestamp
        // of 0 is always stale.
        return createComplicationData(
                request.getComplicationType(), glucose, direction, noData);
    }

    /**
     * The same condition, noData or a zero glucose, decides the "!" text, the hidden trend and the
     * empty arc in every branch, so all three forms agree about missing data.
     */
    private ComplicationData createComplicationData(
            ComplicationType type, float glucose, String direction, boolean noData) {

        // Locale.US keeps a decimal point whatever the device locale is, so 5.63 becomes "5.6".
        String glucoseText = (noData || glucose == 0f)
                ? "!" : String.format(Locale.US, "%.1f", glucose);

        switch (type) {
            case SHORT_TEXT:
                String dirSymbol = (noData || glucose == 0f)
                        ? "" : getDirectionSymbol(direction);
                // The second text is the content description, prefixed with "Глюкоза: " for screen
                // readers.
                ShortTextComplicationData.Builder shortBuilder = new ShortTextComplicationData.Builder(
                        new PlainComplicationText.Builder(glucoseText).build(),
                        new PlainComplicationText.Builder("Глюкоза: " + glucoseText).build()
                );
                // A title is set only for a fresh non-zero reading, because dirSymbol is empty in
                // every other case.
                if (!dirSymbol.isEmpty()) {
                    shortBuilder.setTitle(
                            new PlainComplicationText.Builder(dirSymbol).build());
                }
                shortBuilder.setTapAction(createTapIntent());
                return shortBuilder.build();

            case LONG_TEXT:
                String symbol = (noData || glucose == 0f)
                        ? "" : getDirectionSymbol(direction);
                // A fresh reading gives text such as "7.2 →". Missing data gives the fixed "! Нет
                // данных", with no arrow.
                String longText = (noData || glucose == 0f)
                        ? "! Нет данных"
                        : glucoseText + " " + symbol;
                LongTextComplicationData.Builder longBuilder = new LongTextComplicationData.Builder(
                        new PlainComplicationText.Builder(longText).build(),
                        new PlainComplicationText.Builder("Глюкоза: " + longText).build()
                );
                // The title stays fixed, unlike the short form, where the title carries the trend
                // arrow.
                longBuilder.setTitle(
                        new PlainComplicationText.Builder("Глюкоза").build());
                longBuilder.setTapAction(createTapIntent());
                return longBuilder.build();

            case RANGED_VALUE:
                // Missing data maps to 0, which shows an empty arc; otherwise the value is
                // rescaled onto the 0–100 range used below.
                float mappedGlucose = (noData || glucose == 0f)
                        ? 0f : normalizeGlucoseValue(glucose);
                MonochromaticImage icon = null;
                // The trend icon comes from a drawable resource and is attached only for a fresh
                // reading.
                if (!noData && glucose != 0f) {
                    Icon iconDrawable = Icon.createWithResource(
                            this, getDirectionIconResId(direction));
                    icon = new MonochromaticImage.Builder(iconDrawable).build();
                }
                // The bounds 0 and 100 must match the output range of normalizeGlucoseValue.
                RangedValueComplicationData.Builder rangedBuilder =
                        new RangedValueComplicationData.Builder(
                                mappedGlucose, 0f, 100f,
                                new PlainComplicationText.Builder(
                                        "Глюкоза: " + glucoseText).build());
                rangedBuilder.setText(
                        new PlainComplicationText.Builder(glucoseText).build());
                if (icon != null) rangedBuilder.setMonochromaticImage(icon);
                rangedBuilder.setTapAction(createTapIntent());
                return rangedBuilder.build();

            // Any other requested type gets null from this method.
            default:
                return null;
        }
    }

    /**
     * Every complication type gets the same PendingIntent. It has request code 0, and
     * FLAG_UPDATE_CURRENT refreshes it in place instead of creating a new one. NEW_TASK is needed
     * to start an activity from outside an activity, and CLEAR_TOP reuses a running MainActivity.
     */
    private PendingIntent createTapIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("OPEN_FROM_COMPLICATION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Any direction outside the seven known keys falls back to the flat arrow, the same fallback
     * getDirectionIconResId uses.
     */
    private String getDirectionSymbol(String direction) {
        switch (direction) {
            case "DoubleUp":       return "↑↑";
            case "SingleUp":       return "↑";
            case "FortyFiveUp":    return "↗";
            case "Flat":           return "→";
            case "FortyFiveDown":  return "↘";
            case "SingleDown":     return "↓";
            case "DoubleDown":     return "↓↓";
            default:               return "→";
        }
    }

    /**
     * The keys must stay in step with getDirectionSymbol, or the text arrow and the icon can
     * disagree.
     */
    private int getDirectionIconResId(String direction) {
        switch (direction) {
            case "DoubleUp":       return R.drawable.ic_arrow_double_up;
            case "SingleUp":       return R.drawable.ic_arrow_up;
            case "FortyFiveUp":    return R.drawable.ic_arrow_forty_five_up;
            case "Flat":           return R.drawable.ic_arrow_flat;
            case "FortyFiveDown":  return R.drawable.ic_arrow_forty_five_down;
            case "SingleDown":     return R.drawable.ic_arrow_down;
            case "DoubleDown":     return R.drawable.ic_arrow_double_down;
            default:               return R.drawable.ic_arrow_flat;
        }
    }

    /**
     * The clamped value is mapped linearly from 3.0–12.0 onto 0–100. For example, 7.5 gives
     * (7.5 − 3) / 9 × 100 = 50, 3.0 gives 0 and 12.0 gives 100.
     */
    private float normalizeGlucoseValue(float mmolValue) {
        float minLevel = 3.0f, maxLevel = 12.0f;
        // Values outside the range are pinned first: 15.0 gives a full arc (100), and 2.0 gives an
        // empty one (0).
        float constrained = Math.max(minLevel, Math.min(mmolValue, maxLevel));
        return ((constrained - minLevel) / (maxLevel - minLevel)) * 100f;
    }

    // Static companion для запроса обновления всех тайлов
    public static final class Companion {
        private Companion() {}
        public final void updateAll(Context context) {
            Log.d("ComplicationService", "updateAll() called");
            ComponentName componentName =
                    new ComponentName(context, GlucoseComplicationProviderService.class);
            // ComponentName must name this service class; requestUpdateAll then makes the system
            // call onComplicationRequest for each active complication it backs.
            ComplicationDataSourceUpdateRequester.Companion
                    .create(context, componentName)
                    .requestUpdateAll();
        }
    }
}
