/*
 * Lets the user configure one home-screen widget instance: it reads that widget's saved appearance
 * and filter settings, fills the form, and keeps the user's choices in fields while they edit.
 * Colour presets, the hex text inputs and the picker dialog all write the same selectedColor and
 * selectedTextColor fields and refresh the matching preview swatch. The display-mode buttons, the
 * upcoming-days group and the label spinner are set up unless the widget is compact and the layout
 * has the display-mode section, in which case that section is hidden. On save, both hex fields are
 * validated and every setting is written through WidgetHelper for this widget id. The widget is
 * then redrawn and RESULT_OK with the id is returned; any other way out keeps the canceled result.
 */
package cz.cybevex.kalendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConfigActivity extends Activity {
    /**
     * Stays INVALID when the launch intent lacks the widget-id extra; the prefs getters below are
     * then read with the invalid id, and saveAndFinish closes without saving.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private SeekBar fontSeek;
    private SeekBar opacitySeek;
    private TextView fontLabel;
    private TextView opacityLabel;
    private EditText colorInput;
    private EditText textColorInput;
    private View colorPreview;
    private View textColorPreview;
    /**
     * Null until setupDisplayMode runs; saveAndFinish treats null as "mode UI never set up" and
     * skips saving the filter and day count.
     */
    private RadioButton[] displayModeButtons;
    private View upcomingDaysSection;
    private RadioGroup upcomingDaysGroup;
    private Spinner labelSpinner;
    /**
     * Index-aligned with the spinner's name list, so the spinner's selected position maps straight
     * back to a label id.
     */
    private final List<String> labelIds = new ArrayList<>();
    /**
     * Holds a radio button's view id rather than a mode string; saveAndFinish converts it to the
     * stored mode name.
     */
    private int selectedDisplayModeId = R.id.mode_today;
    private int selectedUpcomingDays = WidgetHelper.DEFAULT_UPCOMING_DAYS;
    /**
     * These literals apply only until onCreate overwrites both colours from prefs.
     */
    private String selectedColor = "#FFFFFF";
    private String selectedTextColor = "#1E293B";
    private CheckBox showPastBox;
    private CheckBox strikePastBox;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every getString call in this activity resolves through the context returned by
        // WidgetHelper.wrapLocale.
        super.attachBaseContext(WidgetHelper.wrapLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so a back press or any early finish reports cancellation to
        // the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_config);

        Bundle extras = getIntent().getExtras();
        // Without extras, appWidgetId stays invalid, and the reads below still run with it.
        if (extras != null) appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        SharedPreferences prefs = getSharedPreferences("cz.cybevex.kalendar.widget", MODE_PRIVATE);
        int fontSize = WidgetHelper.getFontSize(prefs, appWidgetId);
        int opacity = WidgetHelper.getBgOpacity(prefs, appWidgetId);
        selectedColor = WidgetHelper.getBgColor(prefs, appWidgetId);
        selectedTextColor = WidgetHelper.getTextColorHex(prefs, appWidgetId);

        fontSeek = findViewById(R.id.font_size_seek);
        opacitySeek = findViewById(R.id.opacity_seek);
        fontLabel = findViewById(R.id.font_size_label);
        opacityLabel = findViewById(R.id.opacity_label);
        colorInput = findViewById(R.id.bg_color_input);
        textColorInput = findViewById(R.id.text_color_input);
        colorPreview = findViewById(R.id.color_preview);
        textColorPreview = findViewById(R.id.text_color_preview);

        // Font sizes range from 14 to 24 sp; the seek bar stores the offset from 14.
        int fontMin = 14;
        fontSeek.setMax(10);
        // Example: a saved size of 18 gives progress 4 and a saved 14 gives 0; sizes outside 14 to
        // 24 are clamped by the SeekBar to 0 or 10.
        fontSeek.setProgress(fontSize - fontMin);
        // Opacity has no offset: the progress value is used directly as the percentage.
        opacitySeek.setProgress(opacity);
        colorInput.setText(selectedColor);
        textColorInput.setText(selectedTextColor);
        // These previews and the setText calls above run before bindColorInput attaches the
        // watchers, so loading doesn't trigger them.
        updateColorPreview(colorPreview, selectedColor);
        updateColorPreview(textColorPreview, selectedTextColor);
        updateFontLabel(fontSize);
        updateOpacityLabel(opacity);

        fontSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fontMin must stay equal to the offset in saveAndFinish.
                updateFontLabel(progress + fontMin);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateOpacityLabel(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Background presets.
        setupColorPreset(R.id.color_white, "#FFFFFF", true);
        setupColorPreset(R.id.color_lavender, "#F3E8FF", true);
        setupColorPreset(R.id.color_dark, "#0F172A", true);
        setupColorPreset(R.id.color_rose, "#FFE4E6", true);
        setupColorPreset(R.id.color_blue, "#E8F4FD", true);
        setupColorPreset(R.id.color_cream, "#FFF7ED", true);
        setupColorPreset(R.id.color_mint, "#ECFDF5", true);
        setupColorPreset(R.id.color_amber, "#FEF3C7", true);
        setupColorPreset(R.id.color_indigo, "#EEF2FF", true);
        setupColorPreset(R.id.color_slate, "#E2E8F0", true);

        // Text presets.
        setupColorPreset(R.id.text_color_dark, "#0F172A", false);
        setupColorPreset(R.id.text_color_slate, "#1D4ED8", false);
        setupColorPreset(R.id.text_color_gray, "#64748B", false);
        setupColorPreset(R.id.text_color_white, "#F8FAFC", false);
        setupColorPreset(R.id.text_color_teal, "#0d9488", false);
        setupColorPreset(R.id.text_color_rose, "#BE123C", false);
        setupColorPreset(R.id.text_color_green, "#047857", false);
        setupColorPreset(R.id.text_color_purple, "#7C3AED", false);
        setupColorPreset(R.id.text_color_orange, "#C2410C", false);
        setupColorPreset(R.id.text_color_indigo, "#4338CA", false);

        // Attached only after the initial text is set. From here on, every change to an input
        // updates its selected field and preview through the watcher, whether it was typed, set by
        // a preset or set by the picker.
        bindColorInput(colorInput, colorPreview, true);
        bindColorInput(textColorInput, textColorPreview, false);

        // Make preview views clickable to open the color picker
        colorPreview.setOnClickListener(v -> ColorPickerDialog.show(this, colorInput.getText().toString().trim(), hex -> {
            // The picker opens with the current typed text rather than selectedColor; setText on
            // the next line also fires the watcher, which stores the same hex again.
            selectedColor = hex;
            colorInput.setText(hex);
            updateColorPreview(colorPreview, hex);
        }));
        textColorPreview.setOnClickListener(v -> ColorPickerDialog.show(this, textColorInput.getText().toString().trim(), hex -> {
            selectedTextColor = hex;
            textColorInput.setText(hex);
            updateColorPreview(textColorPreview, hex);
        }));

        showPastBox = findViewById(R.id.show_past);
        strikePastBox = findViewById(R.id.strike_past);
        if (showPastBox != null) {
            showPastBox.setChecked(WidgetHelper.getShowPast(prefs, appWidgetId));
            // Strikethrough only makes sense when past appointments are shown at all.
            showPastBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> syncStrikePastEnabled());
        }
        if (strikePastBox != null) {
            strikePastBox.setChecked(WidgetHelper.getStrikePast(prefs, appWidgetId));
        }
        // Runs once after both boxes are loaded, so the initial enabled state of strikethrough
        // matches the saved show-past value.
        syncStrikePastEnabled();

        // saveAndFinish repeats this check before saving the filter, so compact widgets never have
        // their mode or day count overwritten.
        boolean compactWidget = WidgetHelper.isCompactWidget(this, appWidgetId);
        View displayModeSection = findViewById(R.id.display_mode_section);
        if (compactWidget && displayModeSection != null) {
            displayModeSection.setVisibility(View.GONE);
        } else {
            setupDisplayMode(prefs);
        }

        Button save = findViewById(R.id.save_config);
        save.setOnClickListener(v -> saveAndFinish());
    }

    /**
     * Loads the saved mode, day count and labels, then checks the matching mode button. The shared
     * listener unchecks the other buttons itself, so the five buttons behave as one exclusive
     * choice.
     */
    private void setupDisplayMode(SharedPreferences prefs) {
        displayModeButtons = new RadioButton[] {
            findViewById(R.id.mode_today),
            findViewById(R.id.mode_upcoming),
            findViewById(R.id.mode_tasks),
            findViewById(R.id.mode_events),
            findViewById(R.id.mode_label)
        };
        upcomingDaysSection = findViewById(R.id.upcoming_days_section);
        upcomingDaysGroup = findViewById(R.id.upcoming_days_group);
        labelSpinner = findViewById(R.id.label_spinner);
        selectedUpcomingDays = WidgetHelper.getUpcomingDays(prefs, appWidgetId);
        // Filled regardless of the current mode, so switching to label mode later already shows
        // the entries with the saved label preselected.
        setupLabelSpinner(prefs);
        String mode = WidgetHelper.getFilterMode(prefs, appWidgetId);
        // An unknown or missing mode string falls back to the today button.
        if ("upcoming".equals(mode)) selectedDisplayModeId = R.id.mode_upcoming;
        else if ("tasks".equals(mode)) selectedDisplayModeId = R.id.mode_tasks;
        else if ("events".equals(mode)) selectedDisplayModeId = R.id.mode_events;
        else if ("label".equals(mode)) selectedDisplayModeId = R.id.mode_label;
        else selectedDisplayModeId = R.id.mode_today;

        CompoundButton.OnCheckedChangeListener displayModeListener = (buttonView, isChecked) -> {
            // The loop below unchecks other buttons, and their unchecked callbacks stop here, so
            // only the newly checked button changes state.
            if (!isChecked) return;
            selectedDisplayModeId = buttonView.getId();
            for (RadioButton button : displayModeButtons) {
                // Example: checking tasks while today is checked sets selectedDisplayModeId to the
                // tasks id, then unchecks today, whose callback returns at the guard above.
                if (button != null && button.getId() != selectedDisplayModeId && button.isChecked()) {
                    button.setChecked(false);
                }
            }
            updateFilterExtrasVisibility();
        };
        for (RadioButton button : displayModeButtons) {
            if (button != null) {
                // The listener is detached while the initial checked state is set, so loading
                // doesn't fire it; null entries are buttons the layout lacks.
                button.setOnCheckedChangeListener(null);
                button.setChecked(button.getId() == selectedDisplayModeId);
                button.setOnCheckedChangeListener(displayModeListener);
            }
        }

        if (upcomingDaysGroup != null) {
            // Any saved value other than 7 or 30, including 14 or an unexpected number, checks the
            // 14-day button.
            int daysCheckedId = R.id.upcoming_days_14;
            if (selectedUpcomingDays == 7) daysCheckedId = R.id.upcoming_days_7;
            else if (selectedUpcomingDays == 30) daysCheckedId = R.id.upcoming_days_30;
            upcomingDaysGroup.check(daysCheckedId);
            upcomingDaysGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                // Unrecognised ids map to 14, so after a user change selectedUpcomingDays is 7, 14
                // or 30.
                if (checkedId == R.id.upcoming_days_7) selectedUpcomingDays = 7;
                else if (checkedId == R.id.upcoming_days_30) selectedUpcomingDays = 30;
                else selectedUpcomingDays = 14;
            });
        }
        // Needed because the initial checks above ran with the listeners detached.
        updateFilterExtrasVisibility();
    }

    /**
     * Reads the label list stored as a JSON array under widget_labels. Entries that are not
     * objects, or that lack an id or a name, are skipped, which keeps names, colors and labelIds
     * index-aligned.
     */
    private void setupLabelSpinner(SharedPreferences prefs) {
        if (labelSpinner == null) return;
        List<String> names = new ArrayList<>();
        List<String> colors = new ArrayList<>();
        labelIds.clear();
        try {
            JSONArray labels = new JSONArray(prefs.getString("widget_labels", "[]"));
            for (int i = 0; i < labels.length(); i++) {
                JSONObject label = labels.optJSONObject(i);
                if (label == null) continue;
                String id = label.optString("id", "").trim();
                String name = label.optString("name", "").trim();
                if (id.isEmpty() || name.isEmpty()) continue;
                labelIds.add(id);
                names.add(name);
                colors.add(label.optString("color", ""));
            }
        } catch (Exception ignored) {}
        labelSpinner.setAdapter(new LabelColorAdapter(this, names, colors));
        String labelFilter = WidgetHelper.getFilterLabel(prefs, appWidgetId);
        // If the saved id isn't among the loaded labels, indexOf returns -1 and the spinner keeps
        // its default first position.
        int selectedIndex = labelIds.indexOf(labelFilter);
        if (selectedIndex >= 0) labelSpinner.setSelection(selectedIndex);
    }

    /** Simple spinner rows with each label's colour dot so colours are recognisable in the config UI. */
    private static final class LabelColorAdapter extends ArrayAdapter<String> {
        /**
         * Index-aligned with the adapter's names; entries may be empty or unparseable, which
         * dotColor handles.
         */
        private final List<String> colors;

        LabelColorAdapter(Context context, List<String> names, List<String> colors) {
            super(context, android.R.layout.simple_spinner_item, names);
            this.colors = colors;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return row(position, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return row(position, parent, true);
        }

        /**
         * Builds a row in code for both the closed spinner and the drop-down, ignoring
         * convertView: a circular colour dot followed by the label name. Padding is 12 dp in the
         * drop-down and 4 dp in the closed view, so at density 2.0 that is 24 px versus 8 px.
         */
        private View row(int position, ViewGroup parent, boolean dropDown) {
            float density = parent.getResources().getDisplayMetrics().density;
            int pad = Math.round((dropDown ? 12 : 4) * density);
            int dotSize = Math.round(14 * density);

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);

            View dot = new View(getContext());
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            dotParams.rightMargin = Math.round(10 * density);
            dot.setLayoutParams(dotParams);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(dotColor(position));
            // The stroke is at least 1 px, even where rounding the density would give 0.
            circle.setStroke(Math.max(1, Math.round(density)), Color.parseColor("#CBD5E1"));
            dot.setBackground(circle);
            row.addView(dot);

            TextView text = new TextView(getContext());
            text.setText(getItem(position));
            text.setTextColor(Color.parseColor("#1E293B"));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setSingleLine(true);
            row.addView(text);
            return row;
        }

        private int dotColor(int position) {
            // Positions outside the colour list yield an empty string, which keeps the default
            // colour.
            String hex = position >= 0 && position < colors.size() ? colors.get(position) : "";
            int color = Color.parseColor("#0d9488");
            try {
                if (hex != null && !hex.trim().isEmpty()) {
                    hex = hex.trim();
                    // Accepts hex stored with or without the hash, so "ff0000" becomes "#ff0000";
                    // a parse failure keeps the default.
                    if (!hex.startsWith("#")) hex = "#" + hex;
                    color = Color.parseColor(hex);
                }
            } catch (Exception ignored) {}
            // The parsed or default colour goes through WidgetHelper.visibleMarker with white
            // before the dot is drawn.
            return WidgetHelper.visibleMarker(color, Color.WHITE);
        }
    }

    /** Shows/hides the label picker and the upcoming-days picker based on the chosen mode. */
    private void updateFilterExtrasVisibility() {
        boolean labelMode = selectedDisplayModeId == R.id.mode_label;
        if (labelSpinner != null) labelSpinner.setVisibility(labelMode ? View.VISIBLE : View.GONE);
        // The spinner is updated first, so it still follows the mode when the layout has no day
        // section.
        if (upcomingDaysSection == null) return;
        // Label mode shows both the spinner and the day picker; upcoming, tasks and events show
        // only the day picker; today shows neither.
        boolean upcomingExtras = selectedDisplayModeId == R.id.mode_upcoming
                || selectedDisplayModeId == R.id.mode_tasks
                || selectedDisplayModeId == R.id.mode_events
                || labelMode;
        upcomingDaysSection.setVisibility(upcomingExtras ? View.VISIBLE : View.GONE);
    }

    /**
     * Paints the preset view as a filled circle and makes a tap store the hex in either the
     * background or the text selection, along with that input and preview; isBg picks which one.
     * Views missing from the layout are skipped.
     */
    private void setupColorPreset(int viewId, String hex, boolean isBg) {
        View v = findViewById(viewId);
        if (v == null) return;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor(hex));
        circle.setStroke(2, Color.parseColor("#CBD5E1"));
        v.setBackground(circle);
        v.setOnClickListener((View ignored) -> {
            if (isBg) {
                selectedColor = hex;
                colorInput.setText(hex);
                updateColorPreview(colorPreview, hex);
            } else {
                selectedTextColor = hex;
                textColorInput.setText(hex);
                updateColorPreview(textColorPreview, hex);
            }
        });
    }

    /**
     * Stores every edit raw, including half-typed or invalid hex, in the selected field; only the
     * preview rejects bad values. Real validation happens in saveAndFinish, which reads the input
     * text and not these fields.
     */
    private void bindColorInput(EditText input, View preview, boolean isBg) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String hex = s.toString().trim();
                updateColorPreview(preview, hex);
                if (isBg) selectedColor = hex;
                else selectedTextColor = hex;
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Accepts hex with or without a hash. On a parse failure, for example while only "#12" has
     * been typed, the exception is swallowed and the preview keeps its last valid background.
     */
    private void updateColorPreview(View preview, String hex) {
        if (preview == null) return;
        String normalizedHex = hex.startsWith("#") ? hex : "#" + hex;
        try {
            int color = Color.parseColor(normalizedHex);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(6f * getResources().getDisplayMetrics().density);
            drawable.setColor(color);
            // The border is 1 dp rounded to pixels.
            drawable.setStroke(Math.round(1f * getResources().getDisplayMetrics().density), Color.parseColor("#94A3B8"));
            preview.setBackground(drawable);
        } catch (Exception ignored) {}
    }

    /**
     * Both labels format a number into a string resource, so callers pass the displayed value: the
     * font size after adding the offset, and the opacity as raw progress.
     */
    private void updateFontLabel(int sp) { fontLabel.setText(getString(R.string.widget_font_size, sp)); }
    private void updateOpacityLabel(int pct) { opacityLabel.setText(getString(R.string.widget_opacity, pct)); }

    /**
     * Returns the trimmed text with a hash added if it is missing, so " 0F172A " becomes
     * "#0F172A". Color.parseColor throws on unsupported input, and saveAndFinish catches that to
     * show a toast.
     */
    private String parseAndValidateColor(EditText input) {
        String hex = input.getText().toString().trim();
        if (!hex.startsWith("#")) hex = "#" + hex;
        Color.parseColor(hex);
        return hex;
    }

    /** The strikethrough option only applies when past appointments are displayed at all. */
    private void syncStrikePastEnabled() {
        // A missing show-past box counts as checked, which matches how saveAndFinish stores it.
        boolean showPast = showPastBox == null || showPastBox.isChecked();
        if (strikePastBox != null) strikePastBox.setEnabled(showPast);
        View hint = findViewById(R.id.strike_past_hint);
        if (hint != null) hint.setEnabled(showPast);
    }

    /**
     * Validation runs before the widget-id check, so a bad colour keeps the activity open with a
     * toast even when there is no widget to save.
     */
    private void saveAndFinish() {
        // Example: progress 4 saves font size 18.
        int fontSize = fontSeek.getProgress() + 14;
        int opacity = opacitySeek.getProgress();
        String color, textColor;
        try {
            color = parseAndValidateColor(colorInput);
            textColor = parseAndValidateColor(textColorInput);
        } catch (Exception e) {
            Toast.makeText(this, R.string.widget_invalid_color, Toast.LENGTH_SHORT).show();
            return;
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        WidgetHelper.saveAppearance(this, appWidgetId, fontSize, color, textColor, opacity);
        // When a checkbox is missing from the layout, true is saved.
        WidgetHelper.saveShowPast(this, appWidgetId, showPastBox == null || showPastBox.isChecked());
        WidgetHelper.saveStrikePast(this, appWidgetId, strikePastBox == null || strikePastBox.isChecked());
        // Requires that the mode UI was set up and that the widget is not compact; otherwise the
        // previously stored filter and day count remain.
        if (!WidgetHelper.isCompactWidget(this, appWidgetId) && displayModeButtons != null) {
            String mode = "today";
            if (selectedDisplayModeId == R.id.mode_upcoming) mode = "upcoming";
            else if (selectedDisplayModeId == R.id.mode_tasks) mode = "tasks";
            else if (selectedDisplayModeId == R.id.mode_events) mode = "events";
            else if (selectedDisplayModeId == R.id.mode_label) mode = "label";
            // Stays empty for modes other than label, and when the spinner position has no
            // matching id; for example, an empty label list gives position -1.
            String labelId = "";
            if ("label".equals(mode)
                    && labelSpinner != null
                    && labelSpinner.getSelectedItemPosition() >= 0
                    && labelSpinner.getSelectedItemPosition() < labelIds.size()) {
                labelId = labelIds.get(labelSpinner.getSelectedItemPosition());
            }
            WidgetHelper.saveFilter(this, appWidgetId, mode, labelId);
            // Saved for every mode, including today, where the day picker is hidden.
            WidgetHelper.saveUpcomingDays(this, appWidgetId, selectedUpcomingDays);
        }
        // Redrawn only after all settings are written, so the widget shows the new values.
        WidgetHelper.updateAppWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Returning RESULT_OK with the same widget id tells the host that configuration succeeded.
        setResult(RESULT_OK, result);
        finish();
    }
}
