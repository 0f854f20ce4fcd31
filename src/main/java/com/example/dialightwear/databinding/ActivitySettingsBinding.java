/*
 * Binds the activity_settings layout to thirty-six typed view fields along the same path as the
 * other bindings. inflate builds the tree from that layout and passes its root to bind, which
 * looks up each required id in turn and calls the private constructor only when all are found. By
 * name the fields form sets: minus and plus buttons beside a value TextView for three thresholds,
 * RadioGroups listed with their RadioButtons, and several CheckBoxes and action buttons. The class
 * stores no setting values, only view references. A missing id ends bind with a
 * NullPointerException naming the first one absent.
 */
package com.example.dialightwear.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.wear.widget.BoxInsetLayout;

import com.example.dialightwear.R;

import androidx.viewbinding.ViewBindings;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Exposed only via getRoot. bind casts the inflated root to BoxInsetLayout, so a different root
   * element in activity_settings fails there with ClassCastException.
   */
  @NonNull
  private final BoxInsetLayout rootView;

  /**
   * Every public field is final, non-null after bind, and typed to match the widget class with the
   * same id in the layout. A mismatch surfaces as ClassCastException inside bind rather than
   * later.
   */
  @NonNull
  public final Button apiKeyButton;

  /**
   * Typed as TextView rather than EditText. Whatever it shows is text set by callers through this
   * field.
   */
  @NonNull
  public final TextView apiKeyDisplay;

  /**
   * CheckBox fields such as this one carry their on/off state only in the widget. The binding
   * reads and saves nothing, so any read goes through isChecked on the field.
   */
  @NonNull
  public final CheckBox backgroundMonitoring;

  @NonNull
  public final Button cancelButton;

  /**
   * The group and its duration20, duration30 and duration40 buttons are bound as separate fields,
   * and each is checked separately in bind. All four ids must therefore exist even if callers only
   * use the group.
   */
  @NonNull
  public final RadioGroup checkDurationGroup;

  @NonNull
  public final Button clearDataButton;

  /**
   * Digits in names like duration20 are part of the id only. Nothing in this class ties them to a
   * number, so any value meaning comes from callers.
   */
  @NonNull
  public final RadioButton duration20;

  @NonNull
  public final RadioButton duration30;

  @NonNull
  public final RadioButton duration40;

  /**
   * The high, low and plain threshold sets each pair a minus and plus Button with a TextView. The
   * binding holds no number for them, so the shown value is only the TextView's text.
   */
  @NonNull
  public final Button highThresholdMinus;

  @NonNull
  public final Button highThresholdPlus;

  @NonNull
  public final TextView highThresholdValue;

  @NonNull
  public final Button lowThresholdMinus;

  @NonNull
  public final Button lowThresholdPlus;

  @NonNull
  public final TextView lowThresholdValue;

  @NonNull
  public final Button notificationSettingsButton;

  @NonNull
  public final CheckBox notificationVibration;

  @NonNull
  public final CheckBox oldDataCheck;

  /**
   * Declared before oldDataThreshold15 because fields and lookups follow the names' string order:
   * after the shared 1, the character 2 sorts before 5.
   */
  @NonNull
  public final RadioButton oldDataThreshold120;

  @NonNull
  public final RadioButton oldDataThreshold15;

  @NonNull
  public final RadioButton oldDataThreshold30;

  @NonNull
  public final RadioButton oldDataThreshold60;

  /**
   * This group and its four oldDataThreshold buttons are all required, like checkDurationGroup and
   * snoozeGroup with theirs. bind treats no view as optional, so removing any button from the
   * layout makes bind throw.
   */
  @NonNull
  public final RadioGroup oldDataThresholdGroup;

  /**
   * Looked up by id anywhere beneath the root. bind does not check that it sits next to
   * oldDataThresholdGroup.
   */
  @NonNull
  public final TextView oldDataThresholdLabel;

  @NonNull
  public final CheckBox rapidChangeCheck;

  /**
   * A LinearLayout container. bind finds rapidFallCheck and rapidRiseCheck by id beneath the root,
   * not inside this group, so their placement relative to it is not checked.
   */
  @NonNull
  public final LinearLayout rapidChangeSettingsGroup;

  @NonNull
  public final CheckBox rapidFallCheck;

  @NonNull
  public final CheckBox rapidRiseCheck;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final RadioButton snooze15;

  @NonNull
  public final RadioButton snooze30;

  @NonNull
  public final RadioButton snooze60;

  @NonNull
  public final RadioGroup snoozeGroup;

  @NonNull
  public final Button thresholdMinus;

  @NonNull
  public final Button thresholdPlus;

  @NonNull
  public final TextView thresholdValue;

  /**
   * Private, so only bind builds instances. Thirty-seven positional parameters, many sharing a
   * type, mean that swapping two Buttons or two RadioButtons in bind's call still compiles but
   * binds the wrong views. Keep this list and that call in the same order.
   */
  private ActivitySettingsBinding(@NonNull BoxInsetLayout rootView, @NonNull Button apiKeyButton,
      @NonNull TextView apiKeyDisplay, @NonNull CheckBox backgroundMonitoring,
      @NonNull Button cancelButton, @NonNull RadioGroup checkDurationGroup,
      @NonNull Button clearDataButton, @NonNull RadioButton duration20,
      @NonNull RadioButton duration30, @NonNull RadioButton duration40,
      @NonNull Button highThresholdMinus, @NonNull Button highThresholdPlus,
      @NonNull TextView highThresholdValue, @NonNull Button lowThresholdMinus,
      @NonNull Button lowThresholdPlus, @NonNull TextView lowThresholdValue,
      @NonNull Button notificationSettingsButton, @NonNull CheckBox notificationVibration,
      @NonNull CheckBox oldDataCheck, @NonNull RadioButton oldDataThreshold120,
      @NonNull RadioButton oldDataThreshold15, @NonNull RadioButton oldDataThreshold30,
      @NonNull RadioButton oldDataThreshold60, @NonNull RadioGroup oldDataThresholdGroup,
      @NonNull TextView oldDataThresholdLabel, @NonNull CheckBox rapidChangeCheck,
      @NonNull LinearLayout rapidChangeSettingsGroup, @NonNull CheckBox rapidFallCheck,
      @NonNull CheckBox rapidRiseCheck, @NonNull Button saveButton, @NonNull RadioButton snooze15,
      @NonNull RadioButton snooze30, @NonNull RadioButton snooze60, @NonNull RadioGroup snoozeGroup,
      @NonNull Button thresholdMinus, @NonNull Button thresholdPlus,
      @NonNull TextView thresholdValue) {
    this.rootView = rootView;
    this.apiKeyButton = apiKeyButton;
    this.apiKeyDisplay = apiKeyDisplay;
    this.backgroundMonitoring = backgroundMonitoring;
    this.cancelButton = cancelButton;
    this.checkDurationGroup = checkDurationGroup;
    this.clearDataButton = clearDataButton;
    this.duration20 = duration20;
    this.duration30 = duration30;
    this.duration40 = duration40;
    this.highThresholdMinus = highThresholdMinus;
    this.highThresholdPlus = highThresholdPlus;
    this.highThresholdValue = highThresholdValue;
    this.lowThresholdMinus = lowThresholdMinus;
    this.lowThresholdPlus = lowThresholdPlus;
    this.lowThresholdValue = lowThresholdValue;
    this.notificationSettingsButton = notificationSettingsButton;
    this.notificationVibration = notificationVibration;
    this.oldDataCheck = oldDataCheck;
    this.oldDataThreshold120 = oldDataThreshold120;
    this.oldDataThreshold15 = oldDataThreshold15;
    this.oldDataThreshold30 = oldDataThreshold30;
    this.oldDataThreshold60 = oldDataThreshold60;
    this.oldDataThresholdGroup = oldDataThresholdGroup;
    this.oldDataThresholdLabel = oldDataThresholdLabel;
    this.rapidChangeCheck = rapidChangeCheck;
    this.rapidChangeSettingsGroup = rapidChangeSettingsGroup;
    this.rapidFallCheck = rapidFallCheck;
    this.rapidRiseCheck = rapidRiseCheck;
    this.saveButton = saveButton;
    this.snooze15 = snooze15;
    this.snooze30 = snooze30;
    this.snooze60 = snooze60;
    this.snoozeGroup = snoozeGroup;
    this.thresholdMinus = thresholdMinus;
    this.thresholdPlus = thresholdPlus;
    this.thresholdValue = thresholdValue;
  }

  @Override
  @NonNull
  public BoxInsetLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached and the root's layout attributes get no
    // LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching, since true would make the inflater return
    // parent rather than the layout root that bind needs. parent is still passed so the
    // LayoutParams suit it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs the same checks as calling bind directly on an inflated view.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      // Each step sets id before its lookup, so a break leaves id naming the view that was not
      // found. Across thirty-six steps, a missing apiKeyButton is reported even if saveButton is
      // missing too.
      id = R.id.apiKeyButton;
      // The generic lookup result is cast to Button here. A view of another class under this id
      // throws ClassCastException rather than reaching the null check.
      Button apiKeyButton = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyButton == null) {
        break missingId;
      }

      id = R.id.apiKeyDisplay;
      TextView apiKeyDisplay = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyDisplay == null) {
        break missingId;
      }

      id = R.id.backgroundMonitoring;
      CheckBox backgroundMonitoring = ViewBindings.findChildViewById(rootView, id);
      if (backgroundMonitoring == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.checkDurationGroup;
      RadioGroup checkDurationGroup = ViewBindings.findChildViewById(rootView, id);
      if (checkDurationGroup == null) {
        break missingId;
      }

      id = R.id.clearDataButton;
      Button clearDataButton = ViewBindings.findChildViewById(rootView, id);
      if (clearDataButton == null) {
        break missingId;
      }

      id = R.id.duration20;
      RadioButton duration20 = ViewBindings.findChildViewById(rootView, id);
      if (duration20 == null) {
        break missingId;
      }

      id = R.id.duration30;
      RadioButton duration30 = ViewBindings.findChildViewById(rootView, id);
      if (duration30 == null) {
        break missingId;
      }

      id = R.id.duration40;
      RadioButton duration40 = ViewBindings.findChildViewById(rootView, id);
      if (duration40 == null) {
        break missingId;
      }

      id = R.id.highThresholdMinus;
      Button highThresholdMinus = ViewBindings.findChildViewById(rootView, id);
      if (highThresholdMinus == null) {
        break missingId;
      }

      id = R.id.highThresholdPlus;
      Button highThresholdPlus = ViewBindings.findChildViewById(rootView, id);
      if (highThresholdPlus == null) {
        break missingId;
      }

      id = R.id.highThresholdValue;
      TextView highThresholdValue = ViewBindings.findChildViewById(rootView, id);
      if (highThresholdValue == null) {
        break missingId;
      }

      id = R.id.lowThresholdMinus;
      Button lowThresholdMinus = ViewBindings.findChildViewById(rootView, id);
      if (lowThresholdMinus == null) {
        break missingId;
      }

      id = R.id.lowThresholdPlus;
      Button lowThresholdPlus = ViewBindings.findChildViewById(rootView, id);
      if (lowThresholdPlus == null) {
        break missingId;
      }

      id = R.id.lowThresholdValue;
      TextView lowThresholdValue = ViewBindings.findChildViewById(rootView, id);
      if (lowThresholdValue == null) {
        break missingId;
      }

      id = R.id.notificationSettingsButton;
      Button notificationSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (notificationSettingsButton == null) {
        break missingId;
      }

      id = R.id.notificationVibration;
      CheckBox notificationVibration = ViewBindings.findChildViewById(rootView, id);
      if (notificationVibration == null) {
        break missingId;
      }

      id = R.id.oldDataCheck;
      CheckBox oldDataCheck = ViewBindings.findChildViewById(rootView, id);
      if (oldDataCheck == null) {
        break missingId;
      }

      id = R.id.oldDataThreshold120;
      RadioButton oldDataThreshold120 = ViewBindings.findChildViewById(rootView, id);
      if (oldDataThreshold120 == null) {
        break missingId;
      }

      id = R.id.oldDataThreshold15;
      RadioButton oldDataThreshold15 = ViewBindings.findChildViewById(rootView, id);
      if (oldDataThreshold15 == null) {
        break missingId;
      }

      id = R.id.oldDataThreshold30;
      RadioButton oldDataThreshold30 = ViewBindings.findChildViewById(rootView, id);
      if (oldDataThreshold30 == null) {
        break missingId;
      }

      id = R.id.oldDataThreshold60;
      RadioButton oldDataThreshold60 = ViewBindings.findChildViewById(rootView, id);
      if (oldDataThreshold60 == null) {
        break missingId;
      }

      id = R.id.oldDataThresholdGroup;
      RadioGroup oldDataThresholdGroup = ViewBindings.findChildViewById(rootView, id);
      if (oldDataThresholdGroup == null) {
        break missingId;
      }

      id = R.id.oldDataThresholdLabel;
      TextView oldDataThresholdLabel = ViewBindings.findChildViewById(rootView, id);
      if (oldDataThresholdLabel == null) {
        break missingId;
      }

      id = R.id.rapidChangeCheck;
      CheckBox rapidChangeCheck = ViewBindings.findChildViewById(rootView, id);
      if (rapidChangeCheck == null) {
        break missingId;
      }

      // Only existence and class are checked, so a LinearLayout with no children still passes.
      id = R.id.rapidChangeSettingsGroup;
      LinearLayout rapidChangeSettingsGroup = ViewBindings.findChildViewById(rootView, id);
      if (rapidChangeSettingsGroup == null) {
        break missingId;
      }

      id = R.id.rapidFallCheck;
      CheckBox rapidFallCheck = ViewBindings.findChildViewById(rootView, id);
      if (rapidFallCheck == null) {
        break missingId;
      }

      id = R.id.rapidRiseCheck;
      CheckBox rapidRiseCheck = ViewBindings.findChildViewById(rootView, id);
      if (rapidRiseCheck == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.snooze15;
      RadioButton snooze15 = ViewBindings.findChildViewById(rootView, id);
      if (snooze15 == null) {
        break missingId;
      }

      id = R.id.snooze30;
      RadioButton snooze30 = ViewBindings.findChildViewById(rootView, id);
      if (snooze30 == null) {
        break missingId;
      }

      id = R.id.snooze60;
      RadioButton snooze60 = ViewBindings.findChildViewById(rootView, id);
      if (snooze60 == null) {
        break missingId;
      }

      id = R.id.snoozeGroup;
      RadioGroup snoozeGroup = ViewBindings.findChildViewById(rootView, id);
      if (snoozeGroup == null) {
        break missingId;
      }

      id = R.id.thresholdMinus;
      Button thresholdMinus = ViewBindings.findChildViewById(rootView, id);
      if (thresholdMinus == null) {
        break missingId;
      }

      id = R.id.thresholdPlus;
      Button thresholdPlus = ViewBindings.findChildViewById(rootView, id);
      if (thresholdPlus == null) {
        break missingId;
      }

      id = R.id.thresholdValue;
      TextView thresholdValue = ViewBindings.findChildViewById(rootView, id);
      if (thresholdValue == null) {
        break missingId;
      }

      // Reached only when all thirty-six views were found. The BoxInsetLayout cast is the last
      // check and throws ClassCastException for any other root class, after all lookups have run.
      return new ActivitySettingsBinding((BoxInsetLayout) rootView, apiKeyButton, apiKeyDisplay,
          backgroundMonitoring, cancelButton, checkDurationGroup, clearDataButton, duration20,
          duration30, duration40, highThresholdMinus, highThresholdPlus, highThresholdValue,
          lowThresholdMinus, lowThresholdPlus, lowThresholdValue, notificationSettingsButton,
          notificationVibration, oldDataCheck, oldDataThreshold120, oldDataThreshold15,
          oldDataThreshold30, oldDataThreshold60, oldDataThresholdGroup, oldDataThresholdLabel,
          rapidChangeCheck, rapidChangeSettingsGroup, rapidFallCheck, rapidRiseCheck, saveButton,
          snooze15, snooze30, snooze60, snoozeGroup, thresholdMinus, thresholdPlus, thresholdValue);
    }
    // Only a break reaches here. getResourceName turns the failed id into its package:type/entry
    // name, such as one ending in id/snoozeGroup, and throws Resources.NotFoundException if the id
    // is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing means bind never returns null, which matches its @NonNull annotation.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
