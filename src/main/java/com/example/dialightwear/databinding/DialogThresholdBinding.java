/*
 * Binds the dialog_threshold layout, whose LinearLayout root must hold an EditText thresholdInput
 * and a TextView thresholdTitle. inflate builds the tree and passes its root to bind, which looks
 * up the input first and the title second, then wraps them in a final instance. If either is
 * missing, bind throws a NullPointerException naming the first absent id.
 */
package com.example.dialightwear.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.dialightwear.R;

import androidx.viewbinding.ViewBindings;

public final class DialogThresholdBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The binding only exposes the widget. No parsing of its text happens in this class.
   */
  @NonNull
  public final EditText thresholdInput;

  @NonNull
  public final TextView thresholdTitle;

  private DialogThresholdBinding(@NonNull LinearLayout rootView, @NonNull EditText thresholdInput,
      @NonNull TextView thresholdTitle) {
    this.rootView = rootView;
    this.thresholdInput = thresholdInput;
    this.thresholdTitle = thresholdTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogThresholdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogThresholdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the layout root, which bind needs. addView then attaches it,
    // so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_threshold, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogThresholdBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.thresholdInput;
      EditText thresholdInput = ViewBindings.findChildViewById(rootView, id);
      if (thresholdInput == null) {
        break missingId;
      }

      // Reached only if thresholdInput was found. With both views missing, only thresholdInput is
      // reported.
      id = R.id.thresholdTitle;
      TextView thresholdTitle = ViewBindings.findChildViewById(rootView, id);
      if (thresholdTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, or ClassCastException is thrown.
      return new DialogThresholdBinding((LinearLayout) rootView, thresholdInput, thresholdTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
