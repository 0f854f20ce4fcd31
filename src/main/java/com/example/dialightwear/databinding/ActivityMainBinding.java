/*
 * Binds the activity_main layout to sixteen typed view fields. inflate builds the view tree from
 * that layout, optionally adds it to a parent, and hands the root to bind, which looks up each
 * required view by id in a fixed order. Only when every lookup succeeds does bind call the private
 * constructor, so every instance holds non-null references. Otherwise bind throws a
 * NullPointerException naming the first missing id. getRoot returns the BoxInsetLayout root that
 * bind received, and all fields are final and set once.
 */
package com.example.dialightwear.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.wear.widget.BoxInsetLayout;

import com.example.dialightwear.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot. Its BoxInsetLayout type comes from the cast in
   * bind, so the layout's root element must be of that class.
   */
  @NonNull
  private final BoxInsetLayout rootView;

  /**
   * Each public view field is final and set once from bind, where a null check guarantees it. Its
   * declared class must match the view carrying the same id in activity_main, or bind fails with
   * ClassCastException.
   */
  @NonNull
  public final TextView glucoseDelta;

  @NonNull
  public final TextView glucoseTrend;

  @NonNull
  public final TextView glucoseValue;

  @NonNull
  public final RecyclerView historyRecyclerView;

  @NonNull
  public final TextView lastUpdateTime;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final TextView oldDataCountdownText;

  @NonNull
  public final TextView oldDataDescription;

  @NonNull
  public final LinearLayout oldDataLayout;

  @NonNull
  public final Button oldDataOkButton;

  @NonNull
  public final TextView oldDataText;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final TextView stats24hAverage;

  @NonNull
  public final TextView stats24hRange;

  @NonNull
  public final ImageButton statsButton;

  /**
   * Private, so instances come only from bind after every view was found. The arguments are stored
   * without further checks, and their order must match the call in bind, where several share a
   * type.
   */
  private ActivityMainBinding(@NonNull BoxInsetLayout rootView, @NonNull TextView glucoseDelta,
      @NonNull TextView glucoseTrend, @NonNull TextView glucoseValue,
      @NonNull RecyclerView historyRecyclerView, @NonNull TextView lastUpdateTime,
      @NonNull ProgressBar loadingIndicator, @NonNull TextView oldDataCountdownText,
      @NonNull TextView oldDataDescription, @NonNull LinearLayout oldDataLayout,
      @NonNull Button oldDataOkButton, @NonNull TextView oldDataText,
      @NonNull ImageButton refreshButton, @NonNull ImageButton settingsButton,
      @NonNull TextView stats24hAverage, @NonNull TextView stats24hRange,
      @NonNull ImageButton statsButton) {
    this.rootView = rootView;
    this.glucoseDelta = glucoseDelta;
    this.glucoseTrend = glucoseTrend;
    this.glucoseValue = glucoseValue;
    this.historyRecyclerView = historyRecyclerView;
    this.lastUpdateTime = lastUpdateTime;
    this.loadingIndicator = loadingIndicator;
    this.oldDataCountdownText = oldDataCountdownText;
    this.oldDataDescription = oldDataDescription;
    this.oldDataLayout = oldDataLayout;
    this.oldDataOkButton = oldDataOkButton;
    this.oldDataText = oldDataText;
    this.refreshButton = refreshButton;
    this.settingsButton = settingsButton;
    this.stats24hAverage = stats24hAverage;
    this.stats24hRange = stats24hRange;
    this.statsButton = statsButton;
  }

  @Override
  @NonNull
  public BoxInsetLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent nothing is attached, and the layout root's layout attributes have no
    // container to build LayoutParams for.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching: with true, LayoutInflater would return the parent
    // instead of the layout root, and bind needs the root itself. Passing parent still lets the
    // inflater make LayoutParams that fit it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      // The lookups stop at the first absent view. For example, with both glucoseTrend and
      // statsButton missing, the block exits at glucoseTrend and only that id is reported.
      id = R.id.glucoseDelta;
      // findChildViewById is generic, so its result is cast to TextView at this assignment. A view
      // of another class under this id throws ClassCastException before the null check runs.
      TextView glucoseDelta = ViewBindings.findChildViewById(rootView, id);
      if (glucoseDelta == null) {
        break missingId;
      }

      id = R.id.glucoseTrend;
      TextView glucoseTrend = ViewBindings.findChildViewById(rootView, id);
      if (glucoseTrend == null) {
        break missingId;
      }

      id = R.id.glucoseValue;
      TextView glucoseValue = ViewBindings.findChildViewById(rootView, id);
      if (glucoseValue == null) {
        break missingId;
      }

      id = R.id.historyRecyclerView;
      RecyclerView historyRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (historyRecyclerView == null) {
        break missingId;
      }

      id = R.id.lastUpdateTime;
      TextView lastUpdateTime = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdateTime == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.oldDataCountdownText;
      TextView oldDataCountdownText = ViewBindings.findChildViewById(rootView, id);
      if (oldDataCountdownText == null) {
        break missingId;
      }

      id = R.id.oldDataDescription;
      TextView oldDataDescription = ViewBindings.findChildViewById(rootView, id);
      if (oldDataDescription == null) {
        break missingId;
      }

      id = R.id.oldDataLayout;
      LinearLayout oldDataLayout = ViewBindings.findChildViewById(rootView, id);
      if (oldDataLayout == null) {
        break missingId;
      }

      id = R.id.oldDataOkButton;
      Button oldDataOkButton = ViewBindings.findChildViewById(rootView, id);
      if (oldDataOkButton == null) {
        break missingId;
      }

      id = R.id.oldDataText;
      TextView oldDataText = ViewBindings.findChildViewById(rootView, id);
      if (oldDataText == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.stats24hAverage;
      TextView stats24hAverage = ViewBindings.findChildViewById(rootView, id);
      if (stats24hAverage == null) {
        break missingId;
      }

      id = R.id.stats24hRange;
      TextView stats24hRange = ViewBindings.findChildViewById(rootView, id);
      if (stats24hRange == null) {
        break missingId;
      }

      id = R.id.statsButton;
      ImageButton statsButton = ViewBindings.findChildViewById(rootView, id);
      if (statsButton == null) {
        break missingId;
      }

      // Reached only after all sixteen views were found. The cast needs rootView itself to be a
      // BoxInsetLayout, otherwise ClassCastException is thrown here.
      return new ActivityMainBinding((BoxInsetLayout) rootView, glucoseDelta, glucoseTrend,
          glucoseValue, historyRecyclerView, lastUpdateTime, loadingIndicator,
          oldDataCountdownText, oldDataDescription, oldDataLayout, oldDataOkButton, oldDataText,
          refreshButton, settingsButton, stats24hAverage, stats24hRange, statsButton);
    }
    // Reached only through a break, so id still holds the lookup that failed. getResourceName
    // gives its package:type/entry name, for example one ending in id/oldDataText, and throws
    // Resources.NotFoundException for an id those resources lack.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull return contract for every call that
    // returns.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
