/*
 * Binds the update_pwm_settings layout: a LinearLayout root plus eleven child views, among them
 * radio buttons, a radio group, two seek bars, two text input layouts and a spinner. inflate
 * builds the view tree and defers to bind, which looks up every child by ID and builds the binding
 * only when all are found. The result keeps final references, so callers reach the views through
 * its fields with no further lookups.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;
import com.google.android.material.textfield.TextInputLayout;

public final class UpdatePwmSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView modelName;

  @NonNull
  public final RadioButton radioButton1;

  @NonNull
  public final RadioButton radioButton2;

  @NonNull
  public final RadioButton radioButton3;

  @NonNull
  public final SeekBar seekBarSpeed;

  @NonNull
  public final SeekBar seekBarVoltage;

  @NonNull
  public final RadioGroup selectedPwmVariant;

  @NonNull
  public final LinearLayout setSpeedVoltageLayout;

  @NonNull
  public final TextInputLayout speedValue;

  @NonNull
  public final Spinner spinnerTemplates;

  @NonNull
  public final TextInputLayout voltageValue;

  /**
   * Receives views already found by bind; nothing here checks them again.
   */
  private UpdatePwmSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView modelName,
      @NonNull RadioButton radioButton1, @NonNull RadioButton radioButton2,
      @NonNull RadioButton radioButton3, @NonNull SeekBar seekBarSpeed,
      @NonNull SeekBar seekBarVoltage, @NonNull RadioGroup selectedPwmVariant,
      @NonNull LinearLayout setSpeedVoltageLayout, @NonNull TextInputLayout speedValue,
      @NonNull Spinner spinnerTemplates, @NonNull TextInputLayout voltageValue) {
    this.rootView = rootView;
    this.modelName = modelName;
    this.radioButton1 = radioButton1;
    this.radioButton2 = radioButton2;
    this.radioButton3 = radioButton3;
    this.seekBarSpeed = seekBarSpeed;
    this.seekBarVoltage = seekBarVoltage;
    this.selectedPwmVariant = selectedPwmVariant;
    this.setSpeedVoltageLayout = setSpeedVoltageLayout;
    this.speedValue = speedValue;
    this.spinnerTemplates = spinnerTemplates;
    this.voltageValue = voltageValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpdatePwmSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpdatePwmSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the call returns the LinearLayout root, not the parent, and bind can
    // cast it.
    View root = inflater.inflate(R.layout.update_pwm_settings, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpdatePwmSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this block with id still set to the view it wanted, so the
    // code after the block reports exactly that ID. Lookups run in a fixed order, so when several
    // views are missing only the first one is named; for example, with both seekBar_speed and
    // spinner_templates absent, the message names seekBar_speed.
    missingId: {
      id = R.id.modelName;
      // The helper searches the children of rootView and their descendants, not rootView itself,
      // returning null when no view has the ID; the result is cast to the declared type.
      TextView modelName = ViewBindings.findChildViewById(rootView, id);
      if (modelName == null) {
        break missingId;
      }

      id = R.id.radioButton1;
      RadioButton radioButton1 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton1 == null) {
        break missingId;
      }

      id = R.id.radioButton2;
      RadioButton radioButton2 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton2 == null) {
        break missingId;
      }

      id = R.id.radioButton3;
      RadioButton radioButton3 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton3 == null) {
        break missingId;
      }

      id = R.id.seekBar_speed;
      SeekBar seekBarSpeed = ViewBindings.findChildViewById(rootView, id);
      if (seekBarSpeed == null) {
        break missingId;
      }

      id = R.id.seekBar_voltage;
      SeekBar seekBarVoltage = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVoltage == null) {
        break missingId;
      }

      id = R.id.selected_pwm_variant;
      RadioGroup selectedPwmVariant = ViewBindings.findChildViewById(rootView, id);
      if (selectedPwmVariant == null) {
        break missingId;
      }

      id = R.id.set_speed_voltage_layout;
      LinearLayout setSpeedVoltageLayout = ViewBindings.findChildViewById(rootView, id);
      if (setSpeedVoltageLayout == null) {
        break missingId;
      }

      id = R.id.speed_value;
      TextInputLayout speedValue = ViewBindings.findChildViewById(rootView, id);
      if (speedValue == null) {
        break missingId;
      }

      id = R.id.spinner_templates;
      Spinner spinnerTemplates = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTemplates == null) {
        break missingId;
      }

      id = R.id.voltage_value;
      TextInputLayout voltageValue = ViewBindings.findChildViewById(rootView, id);
      if (voltageValue == null) {
        break missingId;
      }

      // Only reached when all eleven lookups succeeded; the root cast fails with
      // ClassCastException if the layout root is not a LinearLayout.
      return new UpdatePwmSettingsBinding((LinearLayout) rootView, modelName, radioButton1,
          radioButton2, radioButton3, seekBarSpeed, seekBarVoltage, selectedPwmVariant,
          setSpeedVoltageLayout, speedValue, spinnerTemplates, voltageValue);
    }
    // getResourceName gives the package, type and entry name of the ID, so the message carries a
    // readable name instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as an exception rather than a null binding, so callers never get a
    // partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
