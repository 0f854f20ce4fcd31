/*
 * Binds the dialog_api_key layout, whose LinearLayout root must hold one required EditText,
 * apiKeyInput. inflate builds the tree and hands its root to bind, which finds apiKeyInput and
 * wraps both in a final instance. If the view is absent, bind throws a NullPointerException naming
 * the id.
 */
package com.example.dialightwear.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.dialightwear.R;

import androidx.viewbinding.ViewBindings;

public final class DialogApiKeyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText apiKeyInput;

  private DialogApiKeyBinding(@NonNull LinearLayout rootView, @NonNull EditText apiKeyInput) {
    this.rootView = rootView;
    this.apiKeyInput = apiKeyInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogApiKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogApiKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater returning the layout root rather than parent. addView below
    // attaches it instead, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_api_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogApiKeyBinding bind(@NonNull View rootView) {
    // Leaves the block when the required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.apiKeyInput;
      EditText apiKeyInput = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyInput == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, else ClassCastException is thrown.
      return new DialogApiKeyBinding((LinearLayout) rootView, apiKeyInput);
    }
    // getResourceName gives the id's package:type/entry name, here one ending in id/apiKeyInput.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
