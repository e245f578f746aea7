/*
 * Stores a user-chosen opaque RGB color as a "#RRGGBB" string preference. It edits the color in a
 * dialog where hue, saturation and value sliders, a hex text field and an optional hue strip with
 * a saturation-value gradient all stay in step. The stored value is read back in onSetInitialValue
 * and on every onBindView, and a parsed value of 0 means nothing is set, so defaultColor is shown
 * instead. While the dialog is open, currentColor holds the color being edited and savedColor the
 * committed one, and only the OK and reset buttons write to storage. The flags suppressListeners
 * and updatingText are raised around each update the code makes to a control, so a change made by
 * one listener does not re-enter the others.
 */
package com.evbevel.rck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.KeyboardMetrics;
import unnamed.HexInputFilter;

/**
 * A preference type that allows a user to choose a color (RGB or hue)
 */
public class ColorPickerPreference extends DialogPreference {
    /**
     * Color shown when nothing is stored; the constructor replaces it with defaultInitialColor or,
     * when that attribute is absent, with the android:defaultValue color.
     */
    private int defaultColor = 0xff808080;
    private boolean hasResetOption;
    /**
     * True while savedColor is only the fallback defaultColor rather than a stored choice; it
     * selects the summary label and the dashed sample, and it makes OK persist even an unchanged
     * color.
     */
    private boolean usingDefault;
    private boolean hueOnly;
    /**
     * Scratch array shared by every listener for Color.RGBToHSV and Color.HSVToColor: hue in
     * degrees 0..360, saturation and value in 0..1.
     */
    private float[] hsvValues = new float[3];
    /**
     * Raised while the code itself moves the sliders, gradient or hue strip, so their change
     * listeners return at once instead of rebuilding the color from controls that are only partly
     * updated.
     */
    private boolean suppressListeners = false;
    /**
     * Raised while the code writes the hex field, so afterTextChanged does not parse that text
     * back into the controls.
     */
    private boolean updatingText = false;

    /**
     * savedColor is the committed color and currentColor the color being edited; each dialog
     * opening copies savedColor into currentColor.
     */
    private int savedColor;
    private int currentColor;

    // when false (the default) displays HSV sliders. When true displays a hue strip and saturation-value map.
    static boolean sliderMode = false;

    public ColorPickerPreference(Context context) {
        this(context, null);
    }

    // available attributes:
    // bool: hasResetOption
    // bool: hueOnly (hides saturation and lightness controls)
    // string: defaultInitialColor  //color used when no value is set
    // string: android:defaultValue //initial color
    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        final String hasResetOptionStr = (attrs != null) ? attrs.getAttributeValue(null, "hasResetOption") : null;
        final String hueOnlyStr = (attrs != null) ? attrs.getAttributeValue(null, "hueOnly") : null;
        final String defaultStr = (attrs != null) ? attrs.getAttributeValue(null, "defaultInitialColor") : null;
        final TypedArray defaults = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.defaultValue});
        final String defaultValueStr = defaults.getString(0);
        defaults.recycle();

        // Reset stays enabled unless the attribute is exactly "false", while hue-only mode needs
        // exactly "true"; any other text keeps the default behavior.
        hasResetOption = (hasResetOptionStr == null) || !hasResetOptionStr.equals("false");
        hueOnly = (hueOnlyStr != null) && hueOnlyStr.equals("true");
        // A missing or unparsable android:defaultValue gives 0, which onSetInitialValue and
        // onBindView treat as unset.
        currentColor = savedColor = parseColor(defaultValueStr);
        defaultColor = (defaultStr != null) ? parseColor(defaultStr) : savedColor;
    }

    /**
     * Returns 0 for null, empty or text that Color.parseColor rejects; otherwise it forces full
     * alpha, so "#1a2b3c" gives 0xff1a2b3c and even black "#000000" gives 0xff000000, never
     * colliding with the 0 marker.
     */
    public static int parseColor(String value) {
        try {
            // 0 means no color; any parsed color is made opaque
            return ((value == null) || value.isEmpty()) ? 0 : Color.parseColor(value) | 0xff000000;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Yields the stored color only when persistence is on and the key exists, with the text of
     * defaultReturnValue as fallback for getPersistedString; without a stored key it returns 0,
     * which callers turn into defaultColor.
     */
    private Integer readPersistedColor(Object defaultReturnValue) {
        if (shouldPersist() && getSharedPreferences().contains(getKey())) {
            final String defaultStr = (defaultReturnValue != null) ? defaultReturnValue.toString() : null;
            return Integer.valueOf(parseColor(getPersistedString(defaultStr)));
        }
        return 0;
    }

    @Override
    public CharSequence getSummary() {
        // A stored 0xff1a2b3c is shown as "#1A2B3C", because the alpha byte is masked off.
        return usingDefault ? RuContextKeyboardPreferences.defaultLabel :
                String.format("#%06X", savedColor & 0xffffff);
    }

    @Override
    protected void onBindView(View view) {
        // Rereads storage on every bind, so a value written elsewhere is picked up; the empty
        // string stored by reset parses to 0 and selects the default.
        savedColor = readPersistedColor(savedColor == 0 ? "0" : String.format("#%06x", savedColor));
        if (savedColor == 0) {
            // The fallback counts as the default state only when reset is offered; otherwise it is
            // presented as an ordinary value.
            usingDefault = hasResetOption;
            savedColor = defaultColor;
        } else {
            usingDefault = false;
        }
        super.onBindView(view);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Without an XML default this returns "", which parses to 0 and so means unset.
        return (a.peekValue(index) != null) ? a.getString(index) : "";
    }

    /**
     * Builds the dialog view fresh for each opening, wires every control to the shared
     * currentColor and hsvValues, and adds OK plus either reset or cancel.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final View layout = LayoutInflater.from(getContext()).inflate(R.layout.colorpicker, null);
        final TextView lightnessLabel = (TextView) layout.findViewById(R.id.lightnessLabel);
        final TextView saturationLabel = (TextView) layout.findViewById(R.id.saturationLabel);
        final TextView currentColorSample = (TextView) layout.findViewById(R.id.currentColorSample);
        final TextView updatedColorSample = (TextView) layout.findViewById(R.id.updatedColorSample);
        final SeekBar lightnessSlider = (SeekBar) layout.findViewById(R.id.colorPickerLightnessSlider);
        final SeekBar saturationSlider = (SeekBar) layout.findViewById(R.id.colorPickerSaturationSlider);
        final SeekBar hueSlider = (SeekBar) layout.findViewById(R.id.colorPickerHueSlider);
        final EditText rgbEditor = (EditText) layout.findViewById(R.id.rgbColorEditor);
        final ColorGradientView gradientView = (ColorGradientView) layout.findViewById(R.id.saturationValueView);
        final HueStripView hueStripView = (HueStripView) layout.findViewById(R.id.hueStripView);
        final ViewGroup hsvSliderBlock = (ViewGroup) layout.findViewById(R.id.hsvSliderBlock);
        final ViewGroup gradientBlock = (ViewGroup) layout.findViewById(R.id.gradientSelectorBlock);

        // A layout without the gradient block uses the sliders alone; every access to the gradient
        // and hue strip views below sits behind this same null check.
        if (gradientBlock != null) {
            gradientView.setSelectorRadius(1.8f * KeyboardMetrics.pxPerMm);
            // Hue-only mode always uses the sliders, since the gradient would expose saturation
            // and value.
            if (sliderMode && !hueOnly) {
                hsvSliderBlock.setVisibility(View.GONE);
                gradientBlock.setVisibility(View.VISIBLE);
            } else {
                hsvSliderBlock.setVisibility(View.VISIBLE);
                gradientBlock.setVisibility(View.GONE);
            }
        }

        //setup hex color # editor input filter
        rgbEditor.setFilters(new InputFilter[]{new HexInputFilter('#'), new InputFilter.LengthFilter(7)});
        // Hue-only leaves just the hue slider, so the hidden saturation and value sliders keep the
        // levels loaded from savedColor and still feed the listener.
        if (hueOnly) {
            lightnessLabel.setVisibility(View.GONE);
            saturationLabel.setVisibility(View.GONE);
            lightnessSlider.setVisibility(View.GONE);
            saturationSlider.setVisibility(View.GONE);
            rgbEditor.setVisibility(View.GONE);
        }
        // All three sliders use 0..255: hue maps 360 degrees onto 256 steps, while saturation and
        // value map 0..1 onto 255.
        lightnessSlider.setMax(255);
        saturationSlider.setMax(255);
        hueSlider.setMax(255);

        // Each opening discards unconfirmed edits left from a cancelled dialog.
        currentColor = savedColor;
        updatingText = true;
        rgbEditor.setText(String.format("#%06X", currentColor & 0xffffff));
        updatingText = false;
        Color.RGBToHSV(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor), hsvValues);
        final float hue = hsvValues[0];
        final float saturation = hsvValues[1];
        final float value = hsvValues[2];
        // Example: hue 180 gives 256*180/360 = 128, which the slider listener turns back into
        // 360*128/256 = 180; hue 359 truncates to 255, the slider maximum.
        final int hueProgress = (int) (256 * hue / 360);
        final int saturationProgress = (int) (255 * saturation);
        final int valueProgress = (int) (255 * value);
        // The sliders are set one at a time; without the flag the first setProgress would fire the
        // listener and build a color from the other sliders' stale positions.
        suppressListeners = true;
        hueSlider.setProgress(hueProgress);
        saturationSlider.setProgress(saturationProgress);
        lightnessSlider.setProgress(valueProgress);
        if (gradientBlock != null) {
            gradientView.setGradientHue(hue);
            gradientView.setSelectorPosition(saturation, value);
            hueStripView.setSelectorPos(hue / 360);
        }
        suppressListeners = false;
        // A dashed outline marks that no color is stored yet.
        if (usingDefault) {
            currentColorSample.setBackgroundResource(R.drawable.dashedrect);
        } else {
            currentColorSample.setBackgroundColor(0xff000000 | savedColor);
        }
        updatedColorSample.setBackgroundColor(0xff000000 | currentColor);

        // Tapping the original sample restores the color the dialog opened with, reusing the
        // progress values computed above.
        currentColorSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentColor != savedColor) {
                    currentColor = savedColor;
                    suppressListeners = true;
                    hueSlider.setProgress(hueProgress);
                    saturationSlider.setProgress(saturationProgress);
                    lightnessSlider.setProgress(valueProgress);
                    if (gradientBlock != null) {
                        gradientView.setGradientHue(hue);
                        gradientView.setSelectorPosition(saturation, value);
                        hueStripView.setSelectorPos(hue / 360);
                    }
                    suppressListeners = false;
                    updatingText = true;
                    rgbEditor.setText(String.format("#%06X", currentColor & 0xffffff));
                    updatingText = false;
                    updatedColorSample.setBackgroundColor(currentColor);
                }
            }
        });

        // Tapping the new sample switches between sliders and gradient; sliderMode is static, so
        // the choice carries over to later dialogs and to other color preferences.
        updatedColorSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hueOnly) return;
                sliderMode = !sliderMode;
                if (gradientBlock != null) {
                    if (sliderMode) {
                        hsvSliderBlock.setVisibility(View.GONE);
                        gradientBlock.setVisibility(View.VISIBLE);
                    } else {
                        hsvSliderBlock.setVisibility(View.VISIBLE);
                        gradientBlock.setVisibility(View.GONE);
                    }
                }
            }
        });

        // One listener serves all three sliders and rebuilds the color from all their positions:
        // hue 128, saturation 255 and value 255 give H 180, S 1, V 1, which is 0xff00ffff.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (suppressListeners) return;
                float H = (360f * hueSlider.getProgress()) / 256;
                float S = (float) (saturationSlider.getProgress()) / 255;
                float V = (float) (lightnessSlider.getProgress()) / 255;
                hsvValues[0] = H;
                hsvValues[1] = S;
                hsvValues[2] = V;

                int newColor = Color.HSVToColor(hsvValues);
                // Skipping an unchanged color avoids rewriting the text and views when a slider
                // step rounds to the same RGB value.
                if (newColor != currentColor) {
                    currentColor = newColor;
                    updatedColorSample.setBackgroundColor(0xff000000 | currentColor);
                    updatingText = true;
                    rgbEditor.setText(String.format("#%06X", currentColor & 0xffffff));
                    updatingText = false;
                    // The gradient and hue strip move under the flag so their own listeners do not
                    // echo the change back into the sliders.
                    suppressListeners = true;
                    if (gradientBlock != null) {
                        gradientView.setGradientHue(H);
                        gradientView.setSelectorPosition(S, V);
                        hueStripView.setSelectorPos(H / 360);
                    }
                    suppressListeners = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        lightnessSlider.setOnSeekBarChangeListener(listener);
        saturationSlider.setOnSeekBarChangeListener(listener);
        hueSlider.setOnSeekBarChangeListener(listener);

        rgbEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingText) return;
                final int newColor = parseColor(s.toString());
                // Partial input such as "#12" fails to parse and yields 0, so the controls move
                // only once a complete color is typed.
                if ((newColor == 0) || (newColor == currentColor)) return;

                Color.RGBToHSV(Color.red(newColor), Color.green(newColor), Color.blue(newColor), hsvValues);
                final int newHueProgress = (int) (256 * hsvValues[0] / 360);
                final int newSaturationProgress = (int) (255 * hsvValues[1]);
                final int newValueProgress = (int) (255 * hsvValues[2]);
                suppressListeners = true;
                hueSlider.setProgress(newHueProgress);
                saturationSlider.setProgress(newSaturationProgress);
                lightnessSlider.setProgress(newValueProgress);
                if (gradientBlock != null) {
                    gradientView.setGradientHue(hsvValues[0]);
                    gradientView.setSelectorPosition(hsvValues[1], hsvValues[2]);
                    hueStripView.setSelectorPos(hsvValues[0] / 360);
                }
                suppressListeners = false;
                currentColor = newColor;
                updatedColorSample.setBackgroundColor(currentColor);
            }
        });

        // The gradient picks saturation and value and the strip picks hue; each listener takes the
        // missing component from the other view.
        if (gradientBlock != null) {
            gradientView.setOnSelectorPositionChangeListener(new ColorGradientView.OnSelectorPositionChangeListener() {
                @Override
                public void onSelectorPositionChanged(Object sender, float S, float V) {
                    if (suppressListeners) return;
                    // The strip position runs 0..1, so 0.5 gives a hue of 180 degrees.
                    float newHue = 360 * hueStripView.getSelectorPos();
                    hsvValues[0] = newHue;
                    hsvValues[1] = S;
                    hsvValues[2] = V;
                    int newColor = Color.HSVToColor(hsvValues);
                    if (newColor != currentColor) {
                        currentColor = newColor;
                        updatedColorSample.setBackgroundColor(0xff000000 | currentColor);
                        updatingText = true;
                        rgbEditor.setText(String.format("#%06X", currentColor & 0xffffff));
                        updatingText = false;
                        suppressListeners = true;

                        // The sliders follow the gradient on the same 256-step hue scale as the
                        // initial setup.
                        hueSlider.setProgress((int) (newHue * 256 / 360));
                        saturationSlider.setProgress((int) (S * 255));
                        lightnessSlider.setProgress((int) (V * 255));
                        hueStripView.setSelectorPos(hsvValues[0] / 360);

                        suppressListeners = false;
                    }
                }
            });

            hueStripView.setOnSelectorPositionChangeListener(new HueStripView.OnSelectorPositionChangeListener() {
                @Override
                public void onSelectorPositionChanged(Object sender, float pos) {
                    if (suppressListeners) return;
                    float newHue = 360 * pos;
                    float S = gradientView.getSelectorHorizontalPos();
                    float V = gradientView.getSelectorVerticalPos();
                    hsvValues[0] = newHue;
                    hsvValues[1] = S;
                    hsvValues[2] = V;
                    int newColor = Color.HSVToColor(hsvValues);
                    if (newColor != currentColor) {
                        currentColor = newColor;
                        updatedColorSample.setBackgroundColor(0xff000000 | currentColor);
                        updatingText = true;
                        rgbEditor.setText(String.format("#%06X", currentColor & 0xffffff));
                        updatingText = false;
                        suppressListeners = true;

                        hueSlider.setProgress((int) (newHue * 256 / 360));
                        saturationSlider.setProgress((int) (S * 255));
                        lightnessSlider.setProgress((int) (V * 255));
                        // A new hue recolors the gradient while its selector keeps the same
                        // saturation and value.
                        gradientView.setGradientHue(hsvValues[0]);
                        gradientView.setSelectorPosition(hsvValues[1], hsvValues[2]);

                        suppressListeners = false;
                    }
                }
            });
        }

        if (!KeyboardMetrics.portrait) builder.setTitle(null);
        builder.setView(layout).setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits even an unchanged color when it was only the default, so picking
                        // the default color explicitly still stores it.
                        if (usingDefault || (currentColor != savedColor)) {
                            savedColor = currentColor;
                            usingDefault = false;
                            callChangeListener(currentColor);
                            setSummary(getSummary());
                            // Stored as "#RRGGBB" without alpha; parseColor restores full alpha
                            // when the value is read back.
                            persistString(String.format("#%06X", currentColor & 0xffffff));
                        }
                    }
                }
        );
        if (hasResetOption) {
            builder.setNegativeButton(R.string.ResetValue,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reset always shows defaultColor but notifies and stores only when a
                            // color had been chosen; the empty string stored here reads back as 0,
                            // meaning unset.
                            savedColor = currentColor = defaultColor;
                            if (!usingDefault) {
                                usingDefault = true;
                                callChangeListener(currentColor);
                                setSummary(getSummary());
                                persistString("");
                            }
                        }
                    }
            );
        } else {
            // Without reset, the negative button just closes the dialog and leaves savedColor as
            // it was.
            builder.setNegativeButton(R.string.Cancel, null);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored value is read, otherwise the XML default text is parsed; in
        // both cases a result of 0 switches to defaultColor and marks the default state.
        if (restoreValue)
            savedColor = readPersistedColor(defaultValue);
        else
            savedColor = (defaultValue == null) ? 0 : parseColor(defaultValue.toString());
        if (savedColor == 0) {
            usingDefault = true;
            savedColor = defaultColor;
        } else {
            usingDefault = false;
        }
        currentColor = savedColor;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Keeps the soft keyboard hidden when the dialog opens, even though the hex field is in
        // the layout.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
