/*
 * Drives the widget settings screen for one placed widget. Each test places a widget, seeds the
 * label list as the JS app stores it, and opens the screen with that widget's id. It then edits
 * views, presses save or the colour previews, and checks the per-widget prefs, the redrawn widget,
 * the toast and the activity result. The pref helper reads settings back under the keys
 * WidgetHelper.keyed builds from a name and the widget id.
 */
package cz.cybevex.kalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 18 and 19: the widget settings screen and its colour picker. */
public class WidgetConfigTest extends TestSupport {
    private int widgetId;
    private WidgetConfigActivity screen;

    @Before
    public void setUp() {
        widgetId = placeWidget(CalendarWidget.class);
        // Three labels: one colour with "#", one without it, and one with an empty id. The spinner
        // is expected to offer 2 entries, so the empty-id label is left out.
        setPrefs("widget_labels", "[{\"id\":\"3\",\"name\":\"Práce\",\"color\":\"#ff0000\"},"
                + "{\"id\":\"4\",\"name\":\"Rodina\",\"color\":\"00ff00\"},{\"id\":\"\",\"name\":\"Bez id\"}]");
        Intent open = new Intent(app(), WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        screen = Robolectric.buildActivity(WidgetConfigActivity.class, open).setup().get();
        // On the phone every context reaches the one widget service; Robolectric gives the
        // screen's locale context a manager of its own, so it is handed the placed widgets.
        ReflectionHelpers.setField(shadowOf(AppWidgetManager.getInstance(screen)), "widgetInfos",
                ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos"));
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String pref(String key) {
        // Returns null for an absent key, which the bad-hex test uses to show that nothing was
        // saved.
        return widgetPrefs().getString(WidgetHelper.keyed(key, widgetId), null);
    }

    @Test
    public void saveStoresTheWidgetsSettingsRedrawsAndReturnsOk() {
        // These defaults are checked before any change: font size 18 and the upcoming-days section
        // hidden.
        assertEquals("Velikost písma: 18", ((TextView) view(R.id.font_size_label)).getText().toString());
        assertEquals(View.GONE, view(R.id.upcoming_days_section).getVisibility());

        ((SeekBar) view(R.id.font_size_seek)).setProgress(6);
        // The seek bar's progress is not the font size itself: progress 6 is expected to read as
        // 20.
        assertEquals("Velikost písma: 20", ((TextView) view(R.id.font_size_label)).getText().toString());
        ((SeekBar) view(R.id.opacity_seek)).setProgress(60);
        assertEquals("Krytí pozadí: 60 %", ((TextView) view(R.id.opacity_label)).getText().toString());
        // The dark preset fills the background field with "#0F172A".
        view(R.id.color_dark).performClick();
        assertEquals("#0F172A", ((EditText) view(R.id.bg_color_input)).getText().toString());
        ((EditText) view(R.id.text_color_input)).setText("f8fafc");
        ((CheckBox) view(R.id.show_past)).setChecked(false);
        // Unchecking show_past disables strike_past.
        assertFalse(view(R.id.strike_past).isEnabled());
        view(R.id.mode_label).performClick();
        // Label mode reveals both the spinner and the upcoming-days section.
        assertEquals(View.VISIBLE, view(R.id.label_spinner).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.upcoming_days_section).getVisibility());
        Spinner labels = view(R.id.label_spinner);
        assertEquals(2, labels.getCount());
        // Index 1 is "Rodina", whose id "4" is saved below.
        labels.setSelection(1);
        view(R.id.upcoming_days_30).performClick();

        view(R.id.save_config).performClick();

        assertEquals("20", pref("widget_font_size"));
        assertEquals("60", pref("widget_bg_opacity"));
        assertEquals("#0F172A", pref("widget_bg_color"));
        // The text colour was typed without "#" but is saved with it.
        assertEquals("#f8fafc", pref("widget_text_color"));
        assertEquals("0", pref("widget_show_past"));
        assertEquals("label", pref("widget_filter_mode"));
        assertEquals("4", pref("widget_filter_label"));
        assertEquals("30", pref("widget_upcoming_days"));
        // Saving redraws the widget, whose title now ends with the chosen label's name in lower
        // case.
        assertEquals("Kalendář – rodina", text(widgetView(widgetId), R.id.widget_title));
        // The result is OK and carries the widget id back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badHexShowsAToastAndSavesNothing() {
        ((EditText) view(R.id.bg_color_input)).setText("#12345");
        // "#12345" has only five hex digits.
        view(R.id.save_config).performClick();

        assertEquals("Neplatná barva", ShadowToast.getTextOfLatestToast());
        // The font size is also unsaved, so an invalid colour blocks the whole save, not just that
        // field.
        assertEquals(null, pref("widget_bg_color"));
        assertEquals(null, pref("widget_font_size"));
        assertFalse(screen.isFinishing());
        // The screen stays open and its result is still the cancel code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void colorPickerHandsBackTheColourOnOkAndNothingOnCancel() {
        ((EditText) view(R.id.bg_color_input)).setText("abcdef");
        // Tapping the preview opens the picker, seeded from the background field.
        view(R.id.color_preview).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vyberte barvu", shadowOf(picker).getTitle().toString());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets callbacks posted by the dialog finish before the field is
        // read.
        ShadowLooper.idleMainLooper();
        // OK writes the colour back in upper case with "#".
        assertEquals("#ABCDEF", ((EditText) view(R.id.bg_color_input)).getText().toString());

        ((EditText) view(R.id.text_color_input)).setText("#112233");
        view(R.id.text_color_preview).performClick();
        // Cancel leaves the text field as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("#112233", ((EditText) view(R.id.text_color_input)).getText().toString());
    }
}
