/*
 * Fills RecyclerView rows from a list of glucose history entries. Each row shows the time as
 * HH:mm, the value with one decimal, and a trend arrow. The value is red below the low threshold,
 * yellow above the high one and green otherwise, and both thresholds are re-read from
 * "dialight_prefs" on every bind. Tapping a row passes its entry to the callback given to the
 * constructor.
 */
package com.example.dialightwear;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private final List<GlucoseHistoryManager.HistoryEntry> entries;
    /**
     * Callback that receives the tapped entry; its Unit return value is ignored.
     */
    private final Function1<? super GlucoseHistoryManager.HistoryEntry, Unit> onItemClick;
    /**
     * One formatter is shared by all binds. HH gives 24-hour time, so 2:05 PM shows as "14:05".
     */
    private final SimpleDateFormat timeFormat;

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView time;
        private final TextView value;
        private final TextView trend;

        /**
         * Looks up the three views once per inflated row, so rebinding a recycled row does not
         * search the view tree again.
         */
        public ViewHolder(View view) {
            super(view);
            this.time = view.findViewById(R.id.historyTime);
            this.value = view.findViewById(R.id.historyValue);
            this.trend = view.findViewById(R.id.historyTrend);
        }

        public final TextView getTime() {
            return this.time;
        }

        public final TextView getTrend() {
            return this.trend;
        }

        public final TextView getValue() {
            return this.value;
        }
    }

    public HistoryAdapter(List<GlucoseHistoryManager.HistoryEntry> entries,
            Function1<? super GlucoseHistoryManager.HistoryEntry, Unit> onItemClick) {
        super();
        this.entries = entries;
        this.onItemClick = onItemClick;

        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }


    /**
     * Uses the same mapping as the complication service; unknown directions show "→".
     */
    private String getDirectionSymbol(String direction) {

        switch (direction) {

            case "DoubleUp":
                direction = "↑↑";
                break;
            case "SingleUp":
                direction = "↑";
                break;
            case "FortyFiveUp":
                direction = "↗";
                break;
            case "Flat":
                direction = "→";
                break;
            case "FortyFiveDown":
                direction = "↘";
                break;
            case "SingleDown":
                direction = "↓";
                break;
            case "DoubleDown":
                direction = "↓↓";
                break;
            default:
                direction = "→";
        }
        return direction;
    }

    @Override
    public int getItemCount() {
        return this.entries.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final GlucoseHistoryManager.HistoryEntry entry = this.entries.get(position);

        // Entry timestamps are epoch milliseconds, wrapped in a Date for formatting.
        holder.getTime().setText(this.timeFormat.format(new Date(entry.getTimestamp())));
        holder.getValue().setText(String.format(Locale.US, "%.1f", entry.getGlucose()));

        holder.getTrend().setText(getDirectionSymbol(entry.getDirection()));


        // Цвет значения по порогам из настроек
        Context context = holder.itemView.getContext();
        // Mode 0 is MODE_PRIVATE. The defaults are 3.9 and 10.0.
        float currentLow = context.getSharedPreferences("dialight_prefs", 0).getFloat("low_threshold", 3.9f);
        float currentHigh = context.getSharedPreferences("dialight_prefs", 0).getFloat("high_threshold", 10.0f);
        // The comparisons are strict: with the defaults, 3.5 is red, 10.5 is yellow, and exactly
        // 3.9 or 10.0 is green.
        int textColor = entry.getGlucose() < currentLow ? Color.RED : entry.getGlucose() > currentHigh ? Color.YELLOW : Color.GREEN;
        holder.getValue().setTextColor(textColor);
        // The listener is replaced on every bind because rows are recycled. It captures this
        // position's entry, so a tap reports the entry the row currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HistoryAdapter.handleItemClick(HistoryAdapter.this, entry, view);
            }
        });
    }

    private static void handleItemClick(HistoryAdapter adapter, GlucoseHistoryManager.HistoryEntry entry, View view) {
        adapter.onItemClick.invoke(entry);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only to
        // resolve layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new ViewHolder(view);
    }
}
