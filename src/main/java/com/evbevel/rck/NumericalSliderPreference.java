/*
 * Offers an integer setting that is edited in a dialog with a slider, minus and plus buttons and a
 * formatted readout, and stores it as a decimal string. The constructor reads unprefixed XML
 * attributes into range, step, unit and format fields. A semicolon list of positions replaces the
 * even-step range with fixed stops. onSetInitialValue and onBindView load currentValue from
 * storage, and onPrepareDialogBuilder builds the dialog, whose slider listener tracks
 * pendingValue. Only the OK or reset button writes back to currentValue and storage, and -1 marks
 * an unset value that is shown as the default label whenever it is below minValue.
 */
package com.evbevel.rck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

public class NumericalSliderPreference extends DialogPreference
{
  private boolean hasResetOption;
  /**
   * Count of units that makes 100 percent; percentage attributes and percent display are scaled by
   * it, and it is 100 when absent.
   */
  private int scaleFactor;
  private int minValue;
  private int maxValue;
  /**
   * Fixed slider stops from the positions attribute, kept in listed order; the binary search in
   * the dialog relies on that order being ascending. Null means even steps of increment from
   * minValue to maxValue.
   */
  private int[] positions;
  private int decimalDigits;
  private int increment;
  /**
   * Multiplier that turns the stored integer into the shown decimal; with two digits it is 0.01,
   * so 125 reads as 1.25.
   */
  private double decimalStep;
  private String valueFormat;
  private String valueWithUnitsFormat;
  private String units;
  private String minValueName;
  private boolean percentUnits;
  /**
   * currentValue is the committed value and pendingValue follows the slider while the dialog is
   * open; -1 in either means unset.
   */
  private int currentValue;
  private int pendingValue;

  //=========================================================================
  public NumericalSliderPreference (Context context)
  {
    this(context, null);
  }


  //=========================================================================
  public NumericalSliderPreference (Context context, AttributeSet attrs)
  {
    super(context, attrs);

    // Attributes are read without a namespace, and any missing one leaves the defaults chosen
    // below.
    String showReset = attrs == null ? null : attrs.getAttributeValue(null, "hasResetOption");
    String scaledMinValue = attrs == null ? null : attrs.getAttributeValue(null, "minValue");
    String scaledMaxValue = attrs == null ? null : attrs.getAttributeValue(null, "maxValue");
    String autoScale = attrs == null ? null : attrs.getAttributeValue(null, "scaleFactor");
    String digits = attrs == null ? null : attrs.getAttributeValue(null, "digitsAfterDecimalPoint");
    String incr = attrs == null ? null : attrs.getAttributeValue(null, "increment");
    String posList = attrs == null ? null : attrs.getAttributeValue(null, "positions");

    units = attrs == null ? null : attrs.getAttributeValue(null, "units");
    if (units != null && units.equals("percent"))
      percentUnits = true;

    // minValueName is a string resource shown in place of the number when the value equals
    // minValue.
    int minValueNameResourceId = attrs == null ? 0 : attrs.getAttributeResourceValue(null, "minValueName", 0);
    minValueName = minValueNameResourceId == 0 ? null : context.getResources().getString(minValueNameResourceId);

    hasResetOption = (showReset == null) ? false : showReset.equals("true");
    // scaleFactor is parsed first because minValue and maxValue may be given as a percentage of
    // it; with scale 1000, a minValue of "5%" gives (5*1000+50)/100 = 50.
    scaleFactor = parseScaled(autoScale, 100, 100);
    minValue = parseScaled(scaledMinValue, 100, scaleFactor);
    maxValue = parseScaled(scaledMaxValue, 100, scaleFactor);

    try
    {
      // Unparseable text falls back to 0, which means plain integer display.
      decimalDigits = digits == null ? 0 : Integer.parseInt(digits);
    }
    catch (Exception e)
    {
      decimalDigits = 0;
    }

    try
    {
      increment = incr == null ? 1 : Integer.parseInt(incr);
    }
    catch (Exception e)
    {
      increment = 1;
    }

    if (posList != null)
    {
      try
      {
        int length = posList.length();
        int i, istart = 0, n = 0;

        // First pass counts tokens so the array can be sized; a last token with no trailing ';' is
        // counted after the loop, so "0;5;10" gives n = 3.
        for (i = 0; i < length; ++i)
          if (posList.charAt(i) == ';' && i > istart)
          {
            n++;
            istart = i + 1;
          }

        if (istart < length)
          n++;

        if (n > 0)
        {
          positions = new int[n];
          n = 0;
          istart = 0;

          // Second pass parses each token; the assignment inside substring moves istart to the ';'
          // and the increment steps past it. "0;5;10" yields {0, 5, 10}, and minValue and maxValue
          // become 0 and 10.
          for (i = 0; i < length; ++i)
            if (posList.charAt(i) == ';' && i > istart)
            {
              positions[n++] = Integer.parseInt(posList.substring(istart, istart = i));
              istart++;
            }

          if (istart < length)
            positions[n++] = Integer.parseInt(posList.substring(istart, length));

          minValue = positions[0];
          maxValue = positions[positions.length - 1];
        }
      }
      catch (Exception e)
      {
        // Any parse failure drops the whole list, leaving the even-step range.
        positions = null;
      }
    }

    if (decimalDigits != 0)
    {
      // With 2 digits the step is 0.01 and valueFormat becomes "%.02f".
      decimalStep = Math.pow(0.1, decimalDigits);
      valueFormat = String.format("%%.0%df", decimalDigits);
      valueWithUnitsFormat = String.format("%%.0%df %%s", decimalDigits);
    }

    // Keeps the slider range from going negative.
    if (maxValue < minValue)
      maxValue = minValue;

    // With percent units and a minimum of 100, which is also the default when minValue is absent,
    // the minimum drops to 1.
    if (percentUnits && minValue == 100)
      minValue = 1;

    // Stays -1 until onSetInitialValue or onBindView loads a value.
    pendingValue = currentValue = -1;
  } // NumericalSliderPreference


  //=========================================================================
  // Parses an integer; a trailing '%' takes that percentage of scale.
  public static int parseScaled (String s, int defaultValue, int scale)
  {
    int value = defaultValue;

    try
    {
      // Null, empty or non-numeric text keeps defaultValue, since the NumberFormatException from
      // parseInt is an IllegalArgumentException and is caught below.
      if (s != null && !s.isEmpty())
      {
        int length = s.length();

        // Rounds to nearest: with scale 200, "33%" gives (33*200+50)/100 = 66.
        if (s.charAt(length - 1) == '%')
          value = (Integer.parseInt(s.substring(0, length - 1)) * scale + 50) / 100;
        else
          value = Integer.parseInt(s);
      }
    }
    catch (IllegalArgumentException iae) {}

    return value;
  } // parseScaled


  //=========================================================================
  private Integer loadPersistedValue (Object defaultValue)
  {
    // Yields -1 when not persisting, when the key is absent or when the stored text does not
    // parse; callers treat a negative result as nothing stored.
    return (shouldPersist() && getSharedPreferences().contains(getKey())) ?
      parseScaled(getPersistedString(defaultValue != null ? defaultValue.toString() : ""), -1, scaleFactor) :
      -1;
  } // loadPersistedValue


  //=========================================================================
  private String formatValue (int value)
  {
    // Checked in order: a value below minValue, such as -1 after reset, shows the default label;
    // minValue with minValueName shows that name; percent rounds half away from zero, so scale 200
    // and value 151 give (100+15100)/200 = 76, "76%"; otherwise an integer or decimal, so two
    // digits, value 125 and units "mm" give "1.25 mm".
    return (value < minValue) ? RuContextKeyboardPreferences.defaultLabel :
           (value == minValue && minValueName != null) ? minValueName :
           (percentUnits) ? String.format("%d%%", ((value >= 0 ? scaleFactor / 2 : -scaleFactor / 2) + value * 100) / scaleFactor) :
           (units == null || units.isEmpty()) ? (decimalDigits == 0 ? String.valueOf(value) : String.format(valueFormat, value * decimalStep)) :
           (decimalDigits == 0 ? String.format("%d %s", value, units) : String.format(valueWithUnitsFormat, value * decimalStep, units));
  } // formatValue


  //=========================================================================
  private void updateValueViews (int value, TextView valueTextView, TextView decreaseValueButton, TextView increaseValueButton)
  {
    String valueString = formatValue(value);
    // A readout starting with a digit, or with '-' and then a digit, counts as numeric; text
    // labels hide the step buttons.
    boolean isNumerical = !valueString.isEmpty() && ((valueString.charAt(0) >= '0' && valueString.charAt(0) <= '9') ||
      (valueString.charAt(0) == '-' && valueString.length() > 1 && valueString.charAt(1) >= '0' && valueString.charAt(1) <= '9'));
    int visibility = isNumerical ? View.VISIBLE : View.GONE;
    int valueTextSize = 40;

    decreaseValueButton.setVisibility(visibility);
    increaseValueButton.setVisibility(visibility);

    // Smaller text leaves room for a unit suffix; percent readouts keep the larger size.
    if (units != null && !units.isEmpty() && !percentUnits)
      valueTextSize = 32;

    if (isNumerical)
    {
      // Unit 2 is scaled pixels (TypedValue.COMPLEX_UNIT_SP).
      valueTextView.setTextSize(2, valueTextSize);

      // Each step button is disabled at its end of the range.
      decreaseValueButton.setEnabled(value > minValue);
      increaseValueButton.setEnabled(value < maxValue);
    }
    else
      valueTextView.setTextSize(2, 30);

    valueTextView.setText(valueString);
  } // updateValueViews



  //=========================================================================
  @Override
  public CharSequence getSummary()
  {
    // Shows the committed value, never the pending one.
    return formatValue(currentValue);
  } // getSummary


  //=========================================================================
  @Override
  protected void onBindView (View view)
  {
    int persistedValue = loadPersistedValue(null);
    // Storage is re-read on every bind; when nothing is stored (-1) the current value is kept.
    pendingValue = currentValue = (persistedValue >= 0) ? persistedValue : currentValue;
    super.onBindView(view);
  } // onBindView


  //=========================================================================
  @Override
  protected Object onGetDefaultValue (TypedArray ta, int index)
  {
    String defaultValue = null;

    // With no default attribute the result is null.
    if (ta.peekValue(index) != null)
    {
      int type = ta.peekValue(index).type;

      // Strings and decimal integers pass through as text; any other type gives "-1" with a reset
      // option, or scaleFactor (100 percent) without one.
      if (type == TypedValue.TYPE_STRING || type == TypedValue.TYPE_INT_DEC)
        defaultValue = ta.getString(index);
      else
        defaultValue = hasResetOption ? "-1" : String.valueOf(scaleFactor);
    }

    return defaultValue;
  } // onGetDefaultValue


  //=========================================================================
  @Override
  protected void onPrepareDialogBuilder (AlertDialog.Builder builder)
  {
    super.onPrepareDialogBuilder(builder);

    View view = LayoutInflater.from(getContext()).inflate(R.layout.numericalslider, null);
    final TextView valueTextView = (TextView)view.findViewById(R.id.valueText);
    final TextView decreaseValueButton = (TextView)view.findViewById(R.id.decreaseValueButton);
    final TextView increaseValueButton = (TextView)view.findViewById(R.id.increaseValueButton);
    final SeekBar slider = (SeekBar)view.findViewById(R.id.valueSlider);
    boolean hasUnits = units != null && !units.isEmpty() && !percentUnits;
    int textSize = hasUnits ? 32 : 40;

    if (positions != null)
    {
      // binarySearch returns -(insertion point) - 1 for a missing value, so this lands on the next
      // larger stop: {0, 5, 10} with 7 gives -3, then 2, the stop 10. A value above every stop
      // gives positions.length, which SeekBar clamps to its max.
      int index = Arrays.binarySearch(positions, currentValue);

      if (index < 0)
        index = -index - 1;

      slider.setMax(positions.length - 1);
      slider.setProgress(index);
    }
    else
    {
      slider.setMax((maxValue - minValue) / increment);
      // Value maps to a step count: minValue 0, increment 5 and value 23 give progress 4, which
      // reads back as 20. A value below minValue, such as -1, gives zero or negative progress, and
      // SeekBar clamps negatives to 0.
      slider.setProgress((currentValue - minValue) / increment);
    }

    decreaseValueButton.setTextSize(2, textSize);
    increaseValueButton.setTextSize(2, textSize);
    decreaseValueButton.setText("\u2212");
    increaseValueButton.setText("+");

    decreaseValueButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        // Each button moves one slider step; SeekBar clamps at the ends and calls
        // onProgressChanged, which updates pendingValue and the readout.
        slider.setProgress(slider.getProgress() - 1);
      }
    });

    increaseValueButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick (View view)
      {
        slider.setProgress(slider.getProgress() + 1);
      }
    });

    // Progress was set before the listener was attached, so no callback fired; pendingValue is
    // reset so a value from an earlier cancelled dialog does not carry over, and the readout is
    // drawn once by hand.
    pendingValue = currentValue;
    updateValueViews(currentValue, valueTextView, decreaseValueButton, increaseValueButton);

    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
      {
        // Maps progress back to a value, either the stop at that index or, for example, progress 4
        // with minValue 0 and increment 5 giving 20.
        int newPendingValue = positions != null ?  positions[progress] : progress * increment + minValue;

        // Skips redrawing when the new progress maps to the same value.
        if (pendingValue != newPendingValue)
        {
          pendingValue = newPendingValue;
          updateValueViews(pendingValue, valueTextView, decreaseValueButton, increaseValueButton);
        }
      }

      @Override
      public void onStartTrackingTouch (SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch (SeekBar seekBar) {}
    });


    builder.setView(view).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick (DialogInterface dialog, int which)
      {
        // Only a changed value is committed; the change listener is notified, but the value is
        // stored whatever it returns.
        if (pendingValue != currentValue)
        {
          // Selection changed, so call for the change listener and perform the real update.
          currentValue = pendingValue;
          callChangeListener(pendingValue);
          setSummary(getSummary());
          // Stored as a plain decimal string, which parseScaled reads back.
          persistString(String.format("%d", pendingValue));
        }
      }
    });

    // With a reset option the negative button replaces Cancel: it clears the value to -1 and
    // stores "-1", which reads back as unset and shows the default label.
    if (hasResetOption)
      builder.setNegativeButton(R.string.ResetValue, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick (DialogInterface dialog, int which)
        {
          pendingValue = currentValue = -1;
          callChangeListener(pendingValue);
          setSummary(getSummary());
          persistString("-1");
        }
      });
    else
      builder.setNegativeButton(R.string.Cancel, null);
  } // onPrepareDialogBuilder


  //=========================================================================
  @Override
  protected void onSetInitialValue (boolean restorePersistedValue, Object defaultValue)
  {
    // Without a restore, the default attribute is parsed, and text that does not parse gives -1
    // with a reset option or scaleFactor without one.
    pendingValue = currentValue = restorePersistedValue ? loadPersistedValue(defaultValue) :
      parseScaled(defaultValue.toString(), hasResetOption ? -1 : scaleFactor, scaleFactor);
  } // onSetInitialValue


  //=========================================================================
  @Override
  protected void showDialog (Bundle state)
  {
    super.showDialog(state);
    // Keeps the soft keyboard hidden when the dialog opens.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  } // showDialog

} // NumericalSliderPreference
