/*
 * Builds a color picker dialog whose two custom views and its preview share one hsv array: the
 * palette writes saturation and value, the hue bar writes hue and pushes the whole triple back
 * into the palette, and every change reruns one preview refresh. The OK button reads the same
 * array once more, so the callback gets whatever the views last set, while Cancel discards it.
 */
package cz.cybevex.kalendar;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lightweight HSV color picker as an AlertDialog.
 *
 * No third-party libraries: the palette and hue bar are drawn on a simple View
 * with Canvas, touch events update the value in real time. The chosen color is
 * returned as an uppercase hexadecimal string "#RRGGBB" via the callback.
 *
 * Usage:
 * ColorPickerDialog.show(ctx, "#94A3B8", hex -&gt; { ... });
 */
public class ColorPickerDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(String hexColor); // "#RRGGBB" (uppercase)
    }

    /** Shows the dialog. currentHex = initial color "#RRGGBB"; listener = chosen result. */
    public static void show(Context context, String currentHex, OnColorSelectedListener listener) {
        // Every size below is given in dp and multiplied by this density; at density 2.0 the 200
        // dp palette is 400 px tall.
        final float d = context.getResources().getDisplayMetrics().density;

        // Initialize HSV from current color (default white if it cannot be parsed).
        final float[] hsv = new float[] {0f, 1f, 1f};
        // normalize only adds a missing '#', so "94a3b8" parses as #94A3B8 and null or empty gives
        // white; any string Color.parseColor rejects lands in the catch.
        try {
            Color.colorToHSV(Color.parseColor(normalize(currentHex)), hsv);
        } catch (Exception ignore) {
            // White converts to hue 0, saturation 0 and value 1, which puts the palette thumb in
            // the top-left corner.
            Color.colorToHSV(Color.WHITE, hsv);
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        root.setPadding(pad, pad, pad, pad);

        // === 2D palette (Saturation x Value) ===
        final SVPanel panel = new SVPanel(context, d);
        // setColor and setHue only store and redraw; they never call a listener, so seeding the
        // views here and later from the hue handler cannot loop.
        panel.setColor(hsv[0], hsv[1], hsv[2]);
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * d));
        root.addView(panel, panelLp);

        // === Hue bar ===
        final HueBar hueBar = new HueBar(context, d);
        hueBar.setHue(hsv[0]);
        LinearLayout.LayoutParams hueLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (28 * d));
        hueLp.topMargin = (int) (18 * d);
        root.addView(hueBar, hueLp);

        // === Preview + hex ===
        final LinearLayout previewRow = new LinearLayout(context);
        previewRow.setOrientation(LinearLayout.HORIZONTAL);
        previewRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = (int) (18 * d);
        root.addView(previewRow, rowLp);

        final View swatch = new View(context);
        int swatchSize = (int) (28 * d);
        LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(swatchSize, swatchSize);
        swLp.rightMargin = (int) (10 * d);
        previewRow.addView(swatch, swLp);

        final TextView hexLabel = new TextView(context);
        hexLabel.setTextSize(15);
        previewRow.addView(hexLabel);

        // Function that updates preview + hex from the current hsv.
        final Runnable refreshPreview = () -> {
            int argb = Color.HSVToColor(hsv);
            GradientDrawable sw = new GradientDrawable();
            sw.setShape(GradientDrawable.RECTANGLE);
            sw.setCornerRadius(6 * d);
            sw.setColor(argb);
            // Math.round(d) gives an outline of about one dp in whole pixels, e.g. 3 px at density
            // 2.75.
            sw.setStroke(Math.round(d), Color.parseColor("#94A3B8"));
            swatch.setBackground(sw);
            hexLabel.setText(toHex(argb));
        };
        // Fills the swatch and hex label for the starting color; after this the two listeners
        // rerun it on each touch.
        refreshPreview.run();

        // The palette reports only saturation and value, so the hue stays whatever the bar last
        // set.
        panel.setListener((s, v) -> {
            hsv[1] = s;
            hsv[2] = v;
            refreshPreview.run();
        });
        hueBar.setListener(h -> {
            hsv[0] = h;
            // The palette keeps its own copy of hue, saturation and value for drawing, so it needs
            // the full triple here or its gradient and thumb would stay on the old hue.
            panel.setColor(hsv[0], hsv[1], hsv[2]);
            refreshPreview.run();
        });

        new AlertDialog.Builder(context)
                .setTitle(WidgetHelper.tr(context, "widget_pick_color_title"))
                .setView(root)
                .setPositiveButton(WidgetHelper.tr(context, "widget_pick_color_ok"), (dlg, which) -> {
                    // Converts hsv the same way the preview does, so the callback receives the hex
                    // shown in the label; a null listener just closes the dialog.
                    if (listener != null) {
                        listener.onColorSelected(toHex(Color.HSVToColor(hsv)));
                    }
                })
                .setNegativeButton(WidgetHelper.tr(context, "widget_pick_color_cancel"), null)
                .show();
    }

    /**
     * Only trims and adds '#', with no validation: "red" becomes "#red", which Color.parseColor
     * then rejects in show.
     */
    private static String normalize(String hex) {
        if (hex == null || hex.isEmpty()) return "#FFFFFF";
        String h = hex.trim();
        if (!h.startsWith("#")) h = "#" + h;
        return h;
    }

    private static String toHex(int argb) {
        // The mask drops the alpha byte and %06X pads to six uppercase digits, so 0xFF0000FF
        // formats as "#0000FF".
        return String.format("#%06X", (0xFFFFFF & argb));
    }

    // ---------------------------------------------------------------------
    // 2D S/V palette (Saturation x Value) for a fixed hue.
    // ---------------------------------------------------------------------
    private static class SVPanel extends View {
        interface Listener { void onChanged(float s, float v); }

        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Hue is in degrees, saturation and value in 0..1.
         */
        private float hue = 0f, sat = 1f, val = 1f;
        private Listener listener;
        private final float density;

        SVPanel(Context ctx, float d) {
            super(ctx);
            density = d;
            thumbFill.setStyle(Paint.Style.FILL);
            thumbStroke.setStyle(Paint.Style.STROKE);
            thumbStroke.setStrokeWidth(2.5f * d);
            thumbStroke.setColor(Color.WHITE);
        }

        void setListener(Listener l) { listener = l; }

        void setColor(float h, float s, float v) {
            hue = h; sat = s; val = v;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // Drawing waits until the view has a size, since both gradients and the thumb position
            // are scaled by width and height.
            if (w == 0 || h == 0) return;
            // Gradient: horizontal = saturation (white -> hue color),
            // vertical = value (white -> black). Combine two LinearGradients.
            int hueColor = Color.HSVToColor(new float[] {hue, 1f, 1f});
            LinearGradient satGrad = new LinearGradient(
                    0, 0, w, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
            LinearGradient valGrad = new LinearGradient(
                    0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            // Horizontal saturation multiplied by the vertical value gradient.
            ComposeShader shader = new ComposeShader(
                    satGrad, valGrad, PorterDuff.Mode.MULTIPLY);
            // Rebuilt on every draw so it follows the current size and hue; the multiply leaves
            // the top row as the saturation gradient and darkens each lower row until the bottom
            // is black.
            bitmapPaint.setShader(shader);
            float r = 8 * density;
            canvas.drawRoundRect(0, 0, w, h, r, r, bitmapPaint);

            // Thumb at position (sat, val)
            float cx = sat * w;
            // y is inverted because screen y grows downward: value 1 sits at the top, and value
            // 0.25 on a 400 px tall panel sits at y 300.
            float cy = (1f - val) * h;
            thumbFill.setColor(Color.HSVToColor(new float[] {hue, sat, val}));
            canvas.drawCircle(cx, cy, 9 * density, thumbFill);
            // The 9 dp thumb is drawn twice, filled with the selected color and then ringed in
            // white.
            canvas.drawCircle(cx, cy, 9 * density, thumbStroke);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return true;
            // Clamping to the panel means a drag that leaves it pins saturation and value at 0 or
            // 1 instead of going out of range.
            float x = Math.max(0, Math.min(e.getX(), w));
            float y = Math.max(0, Math.min(e.getY(), h));
            // Example: a touch at x 100 on a 400 px wide panel gives saturation 0.25.
            sat = x / w;
            val = 1f - (y / h);
            // Stops parent views from taking over the drag, so the gesture keeps moving the thumb.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            if (listener != null) listener.onChanged(sat, val);
            // Returning true for every event, including the initial down, makes this view receive
            // the rest of the gesture.
            return true;
        }
    }

    // ---------------------------------------------------------------------
    // Horizontal hue bar.
    // ---------------------------------------------------------------------
    private static class HueBar extends View {
        interface Listener { void onChanged(float h); }

        private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float hue = 0f;
        private Listener listener;
        private final float density;
        private LinearGradient stripGrad;

        HueBar(Context ctx, float d) {
            super(ctx);
            density = d;
            thumbStroke.setStyle(Paint.Style.STROKE);
            thumbStroke.setStrokeWidth(2.5f * d);
            thumbStroke.setColor(Color.WHITE);
        }

        void setListener(Listener l) { listener = l; }

        void setHue(float h) {
            hue = h;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return;
            // 37 stops, hue i × 10° from 0° to 360°, each placed at i/36 of the width, so 180°
            // falls at the middle of the strip.
            int[] colors = new int[37];
            float[] pos = new float[37];
            for (int i = 0; i <= 36; i++) {
                colors[i] = Color.HSVToColor(new float[] {i * 10f, 1f, 1f});
                pos[i] = i / 36f;
            }
            stripGrad = new LinearGradient(
                    0, 0, w, 0, colors, pos, Shader.TileMode.CLAMP);
            stripPaint.setShader(stripGrad);
            // Half the height serves as the corner radius for fully round ends, as the thumb's
            // vertical center and as the limit for its horizontal position.
            float r = h / 2f;
            canvas.drawRoundRect(0, 0, w, h, r, r, stripPaint);

            // The center is clamped to [r, w − r] so the circle stays inside the rounded ends; hue
            // 0 draws at x = r, not 0.
            float cx = Math.max(r, Math.min((hue / 360f) * w, w - r));
            // With radius r − 2 dp, the outer edge of the 2.5 dp stroke sits at r − 0.75 dp,
            // inside the strip.
            canvas.drawCircle(cx, r, r - 2 * density, thumbStroke);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int w = getWidth();
            if (w == 0) return true;
            float x = Math.max(0, Math.min(e.getX(), w));
            // x is clamped to 0..w, so hue runs from 0 to 360 inclusive; a touch at the middle of
            // the bar gives 180.
            hue = (x / w) * 360f;
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            if (listener != null) listener.onChanged(hue);
            return true;
        }
    }
}
