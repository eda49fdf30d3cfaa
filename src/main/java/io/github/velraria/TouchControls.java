/*
 * Draws an on-screen game pad and turns touches into pad state passed to nativeSetPad. Touches are
 * routed through onTouchEvent to down/move/up. Those calls mark controls and the two floating
 * sticks as held by a pointer id. After each event, send() packs every held control and stick
 * offset into one nativeSetPad call. A separate editing mode repositions and rescales controls and
 * stores the result in SharedPreferences as fractions of the view size; layoutControls rebuilds
 * defaults and reapplies the saved values. When a non-virtual gamepad is attached and touch is not
 * forced, only the settings button is drawn and touches fall through.
 */
package io.github.velraria;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

public class TouchControls extends View implements InputManager.InputDeviceListener {
    // Analog slots passed to nativeSetPad. These values index the trig array in send(), so they
    // must follow the order of nativeSetPad's analog parameters.
    private static final int A = 0;
    /**
     * B's slot value is the index that send() writes 255 into, and the same index passed in
     * trig[1].
     */
    private static final int B = 1;
    private static final int X = 2;
    private static final int Y = 3;
    private static final int BLACK = 4;
    private static final int WHITE = 5;
    private static final int LT = 6;
    private static final int RT = 7;
    // Digital button bits.
    private static final int DPAD_UP = 1;
    private static final int DPAD_DOWN = 2;
    private static final int DPAD_LEFT = 4;
    private static final int DPAD_RIGHT = 8;
    private static final int START = 16;
    private static final int BACK = 32;
    private static final int R3 = 128;

    /**
     * Icon outlines are path strings in a 24-unit box; drawControl scales that box to each
     * control's size.
     */
    private static final String JUMP = "M12 3 L20 12 H15 V20 H9 V12 H4 Z";
    private static final String ACTION = "M12 12.5 C8.5 12.5 6 15.2 6 17.6 C6 19.6 7.6 20.5 9.4 20.5 C10.4 20.5 11.2 "
            + "20.1 12 20.1 C12.8 20.1 13.6 20.5 14.6 20.5 C16.4 20.5 18 19.6 18 17.6 C18 15.2 15.5 12.5 12 "
            + "12.5 Z " + SvgPath.circle(5.5f, 10.5f, 2f) + SvgPath.circle(9.0f, 6.5f, 2.1f)
            + SvgPath.circle(15.0f, 6.5f, 2.1f) + SvgPath.circle(18.5f, 10.5f, 2f);
    private static final String HAND = "M6 11 V6.5 H8.5 V11 Z M9 11 V4 H11.5 V11 Z M12 11 V4.5 H14.5 V11 Z "
            + "M15 11 V6.5 H17.5 V11 Z M5 10.5 H18.5 V15.5 Q18.5 21 12 21 Q5 21 5 15.5 Z";
    private static final String HUD = "M3 5 H21 V19 H3 Z M5.5 7.5 V16.5 H18.5 V7.5 Z M7.5 10 H13 V11.8 H7.5 Z "
            + "M7.5 13.2 H16 V15 H7.5 Z";
    private static final String SPRINT = "M4 5 L11 12 L4 19 L7 19 L14 12 L7 5 Z M11 5 L18 12 L11 19 L14 19 L21 12 "
            + "L14 5 Z";
    /**
     * Three wave strokes at y 7, 12 and 17, concatenated into one path string.
     */
    private static final String SNIFF = wave(7) + wave(12) + wave(17);
    private static final String SELECT = "M4 6 H6.5 V8.5 H4 Z M9 6 H20 V8.5 H9 Z M4 10.75 H6.5 V13.25 H4 Z M9 10.75 "
            + "H20 V13.25 H9 Z M4 15.5 H6.5 V18 H4 Z M9 15.5 H20 V18 H9 Z";
    private static final String START_ICON = "M7 4.5 V19.5 L19.5 12 Z";
    private static final String CAMERA_STROKE = "M12 2.5 V6.5 M12 17.5 V21.5 M2.5 12 H6.5 M17.5 12 H21.5 "
            + SvgPath.circle(12, 12, 5.2f);
    private static final String CAMERA_FILL = SvgPath.circle(12, 12, 1.6f);
    private static final String SETTINGS_FILL = SvgPath.circle(9, 7, 2.4f) + SvgPath.circle(15, 12, 2.4f)
            + SvgPath.circle(8, 17, 2.4f);
    private static final String SETTINGS_STROKE = "M3.5 7 H20.5 M3.5 12 H20.5 M3.5 17 H20.5";
    private static final String ARROW_UP = "M12 5 L19.5 16 H4.5 Z";
    private static final String ARROW_DOWN = "M12 19 L4.5 8 H19.5 Z";
    private static final String ARROW_LEFT = "M5 12 L16 4.5 V19.5 Z";
    private static final String ARROW_RIGHT = "M19 12 L8 4.5 V19.5 Z";
    /**
     * Matched to the controls array by position in the constructor, so both lists must keep the
     * same order. Each key names the saved layout entries "layout_<key>_x", "_y" and "_s".
     */
    private static final String[] KEYS = {"jump", "attack", "use", "hud", "sprint", "sniff", "select", "start",
            "camera", "settings", "up", "down", "left", "right"};
    private static final float MIN_SCALE = 0.5f, MAX_SCALE = 2.2f;
    private static final String LAYOUT = "layout_";
    /**
     * Holds a parsed fill path, a stroke path, or both. With evenOdd set, regions covered an even
     * number of times by the fill's subpaths are left unfilled, so inner shapes cut holes in outer
     * ones.
     */
    private static final class Icon {
        final Path fill, stroke;
        final float strokeWidth;
        final boolean evenOdd;
        Icon(String fill, String stroke, float strokeWidth, boolean evenOdd) {
            this.fill = fill == null ? null : SvgPath.parse(fill);
            this.stroke = stroke == null ? null : SvgPath.parse(stroke);
            this.strokeWidth = strokeWidth;
            this.evenOdd = evenOdd;
            if (this.fill != null && evenOdd) this.fill.setFillType(Path.FillType.EVEN_ODD);
        }
    }

    /**
     * One touch button. cx and cy are its centre, rx and ry its current half-extents, and drx and
     * dry the unscaled default half-extents that scale multiplies. finger is the pointer id
     * holding it, or -1 when released.
     */
    private static final class Control {
        final int bit;
        final int analog;
        final int color;
        final Icon icon;
        String xboxLabel;
        int xboxColor;
        /**
         * Second analog slot driven with the first, or -1 for none.
         */
        int analog2 = -1;
        boolean round = true;
        float cx, cy, rx, ry, drx, dry;
        String key;
        /**
         * Controls sharing one array move and scale together in editing mode; null means the
         * control stands alone.
         */
        Control[] group;
        int finger = -1;
        float scale = 1f;

        Control(int bit, int analog, int color, Icon icon) {
            this.bit = bit;
            this.analog = analog;
            this.color = color;
            this.icon = icon;
        }

        void xbox(String label, int color) {
            xboxLabel = label;
            xboxColor = color;
        }

        /**
         * Tests the point against the control's ellipse, or its rectangle when round is false,
         * grown by the scale slack. For example, a round control with rx 80 tested with scale 1.15
         * accepts points up to 92 pixels from its centre.
         */
        boolean hit(float x, float y, float scale) {
            if (round) {
                float dx = (x - cx) / (rx * scale), dy = (y - cy) / (ry * scale);
                return dx * dx + dy * dy <= 1f;
            }
            return Math.abs(x - cx) <= rx * scale && Math.abs(y - cy) <= ry * scale;
        }
    }

    /**
     * A floating stick: cx and cy are where the finger landed, and kx and ky are the knob offset
     * from that point, kept within stickRadius by moveStick.
     */
    private static final class Stick {
        float cx, cy, kx, ky;
        int finger = -1;
    }

    /**
     * The second argument picks the analog slot; controls with bit 0 produce no digital button and
     * only drive analog values.
     */
    private final Control jump = new Control(0, A, 0xff4caf50, filled(JUMP));
    private final Control attack = new Control(0, B, 0xffe53935, filled(ACTION));
    private final Control use = new Control(0, X, 0xff2196f3, filled(HAND));
    private final Control hud = new Control(0, Y, 0xfffdd835, new Icon(HUD, null, 0f, true));
    private final Control sprint = new Control(0, RT, 0xffff9800, filled(SPRINT));
    private final Control sniff = new Control(0, LT, 0xffab47bc, new Icon(null, SNIFF, 2, false));
    private final Control select = new Control(BACK, -1, 0xffbdbdbd, filled(SELECT));
    private final Control start = new Control(START, -1, 0xffbdbdbd, filled(START_ICON));
    private final Control camera = new Control(R3, -1, 0xffbdbdbd,
            new Icon(CAMERA_FILL, CAMERA_STROKE, 1.8f, false));
    /**
     * Settings carries no bit or slot, and send() skips it explicitly, so pressing it never
     * reaches the pad state.
     */
    private final Control settings = new Control(0, -1, 0xff90a4ae,
            new Icon(SETTINGS_FILL, SETTINGS_STROKE, 1.8f, false));
    private final Control up = new Control(DPAD_UP, -1, 0xff78909c, filled(ARROW_UP));
    private final Control down = new Control(DPAD_DOWN, -1, 0xff78909c, filled(ARROW_DOWN));
    private final Control leftArrow = new Control(DPAD_LEFT, -1, 0xff78909c, filled(ARROW_LEFT));
    private final Control rightArrow = new Control(DPAD_RIGHT, -1, 0xff78909c, filled(ARROW_RIGHT));
    private final Control[] controls =
            {jump, attack, use, hud, sprint, sniff, select, start, camera, settings, up, down, leftArrow, rightArrow};
    /**
     * left drives the move axes and right the camera axes in send().
     */
    private final Stick left = new Stick(), right = new Stick();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float stickRadius;
    /**
     * Pointer id dragging the selected control in editing mode, or -1.
     */
    private int dragFinger = -1;
    /**
     * Pointer id of the second finger used for pinch resizing, or -1.
     */
    private int pinchFinger = -1;
    private float pinchStartDistance, pinchStartScale, lastX, lastY;

    private static Icon filled(String path) {
        return new Icon(path, null, 0f, false);
    }

    /**
     * Builds four quadratic segments from x 3 to x 21, with control points alternating 3.5 above
     * and below y. For y 7 they sit at 3.5 and 10.5. The trailing space lets several waves be
     * concatenated into one path string.
     */
    private static String wave(float y) {
        return "M3 " + y + " Q5.25 " + (y - 3.5f) + " 7.5 " + y + " Q9.75 " + (y + 3.5f) + " 12 " + y
                + " Q14.25 " + (y - 3.5f) + " 16.5 " + y + " Q18.75 " + (y + 3.5f) + " 21 " + y + " ";
    }

    public TouchControls(Context context) {
        super(context);
        jump.xbox("A", 0xff4caf50);
        attack.xbox("B", 0xffe53935);
        use.xbox("X", 0xff2196f3);
        hud.xbox("Y", 0xfffdd835);
        sprint.xbox("RT", 0xffff9800);
        sniff.xbox("LT", 0xffab47bc);
        // Pressing sprint drives BLACK as well as RT, and sniff drives WHITE as well as LT.
        sprint.analog2 = BLACK;
        sniff.analog2 = WHITE;
        // Gives each control its preference key by position.
        for (int i = 0; i < controls.length; ++i) controls[i].key = KEYS[i];
        Control[] arrows = {up, down, leftArrow, rightArrow};
        // All four arrows share one array, so selecting any of them in editing mode drags the
        // whole pad.
        for (Control arrow : arrows) arrow.group = arrows;
        stroke.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    private boolean padPresent;
    private boolean forceTouch;
    /**
     * True only while a physical gamepad is attached and the user has not forced touch controls.
     */
    private boolean gamepadMode() {
        return padPresent && !forceTouch;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        InputManager manager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        // Device callbacks arrive on the main looper through handler, so refreshPad runs on the
        // same thread as touch handling and drawing.
        manager.registerInputDeviceListener(this, handler);
        // applyPrefs runs first so forceTouch is loaded before refreshPad decides whether gamepad
        // mode applies.
        applyPrefs();
        refreshPad();
    }

    @Override
    protected void onDetachedFromWindow() {
        InputManager manager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        manager.unregisterInputDeviceListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onInputDeviceAdded(int id) {
        refreshPad();
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        refreshPad();
    }

    @Override
    public void onInputDeviceChanged(int id) {
        refreshPad();
    }

    /**
     * Scans every input device for a non-virtual one whose sources contain all the SOURCE_GAMEPAD
     * bits. On entering gamepad mode it releases every held control and stick, so nothing stays
     * pressed once touch input stops reaching them.
     */
    private void refreshPad() {
        boolean present = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice candidate = InputDevice.getDevice(id);
            if (candidate != null && !candidate.isVirtual()
                    && (candidate.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                present = true;
        }
        padPresent = present;
        if (gamepadMode()) release();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        layoutControls();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        layoutControls();
        invalidate();
        return super.onApplyWindowInsets(insets);
    }

    /**
     * All layout is in units of one percent of the view height. For example, a height of 1080
     * gives u = 10.8.
     */
    private void layoutControls() {
        int height = getHeight();
        // Before the first measure there is no size to lay out against.
        if (height == 0) return;
        float u = height / 100f;
        // The toolbar depends only on the size, so it is laid out even while editing.
        layoutToolbar(u);
        // While editing, returning here keeps the unsaved positions instead of overwriting them
        // with defaults.
        if (editing) return;
        defaultLayout(u);
        for (Control control : controls) {
            // Records the unscaled default half-extents that applySavedLayout and scaleSelectedTo
            // multiply by scale.
            control.drx = control.rx; control.dry = control.ry; control.scale = 1f;
        }
        applySavedLayout();
    }

    /**
     * Places each control at a fixed fraction of the height, measured from the left or right edge.
     * On API 28 and above, display cutout safe insets shift the left group right and the right
     * group left.
     */
    private void defaultLayout(float u) {
        float insetRight = 0f, insetLeft = 0f;
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets insets = getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                insetRight = cutout.getSafeInsetRight();
                insetLeft = cutout.getSafeInsetLeft();
            }
        }
        float w = getWidth() - insetRight;
        // The floating stick's maximum knob travel, which also sets full deflection in axis().
        stickRadius = 16 * u;
        box(settings, insetLeft + 9 * u, 8 * u, 6 * u, 5 * u);
        float dpadX = insetLeft + 19 * u, dpadY = 38 * u, offset = 10.5f * u, arrow = 5.5f * u;
        place(up, dpadX, dpadY - offset, arrow);
        place(down, dpadX, dpadY + offset, arrow);
        place(leftArrow, dpadX - offset, dpadY, arrow);
        place(rightArrow, dpadX + offset, dpadY, arrow);
        box(select, w - 28 * u, 8 * u, 6 * u, 5 * u);
        box(start, w - 14 * u, 8 * u, 6 * u, 5 * u);
        box(sniff, w - 14 * u, 23 * u, 7 * u, 6 * u);
        float rowY = 70 * u;
        place(jump, w - 24 * u, 85 * u, 8 * u);
        place(attack, w - 10 * u, rowY, 8 * u);
        place(use, w - 38 * u, rowY, 8 * u);
        place(hud, w - 24 * u, 55 * u, 6.5f * u);
        place(sprint, w - 58 * u, 78 * u, 8 * u);
        place(camera, w - 76 * u, 91 * u, 5 * u);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(GameActivity.PREFS, Context.MODE_PRIVATE);
    }

    private void applySavedLayout() {
        SharedPreferences prefs = prefs();
        for (Control control : controls) {
            float x = prefs.getFloat(LAYOUT + control.key + "_x", -1f);
            float y = prefs.getFloat(LAYOUT + control.key + "_y", -1f);
            control.scale = clampScale(prefs.getFloat(LAYOUT + control.key + "_s", 1f));
            control.rx = control.drx * control.scale;
            control.ry = control.dry * control.scale;
            // A stored coordinate of -1, the default, means no saved position, so the default
            // placement stays. The scale is still applied either way.
            if (x >= 0 && y >= 0) { control.cx = x * getWidth(); control.cy = y * getHeight(); }
        }
    }

    /**
     * Stores centres as fractions of the current width and height, so a layout saved at one size
     * maps proportionally onto another.
     */
    private void saveLayout() {
        SharedPreferences.Editor editor = prefs().edit();
        for (Control control : controls) {
            editor.putFloat(LAYOUT + control.key + "_x", control.cx / getWidth());
            editor.putFloat(LAYOUT + control.key + "_y", control.cy / getHeight());
            editor.putFloat(LAYOUT + control.key + "_s", control.scale);
        }
        editor.apply();
    }

    /**
     * Deletes every saved position and scale, then rebuilds the defaults.
     */
    void resetLayout() {
        SharedPreferences.Editor editor = prefs().edit();
        for (Control control : controls) for (String k : new String[]{"_x", "_y", "_s"})
            editor.remove(LAYOUT + control.key + k);
        editor.apply();
        // editing is cleared for the duration of layoutControls because it returns early while
        // editing; the flag is then restored so an edit session continues with the defaults.
        boolean wasEditing = editing; editing = false; layoutControls(); editing = wasEditing;
        invalidate();
    }

    /**
     * Keeps a scale within 0.5 to 2.2; for example 3.0 becomes 2.2 and 0.3 becomes 0.5.
     */
    private static float clampScale(float s) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, s));
    }

    private boolean editing;
    private Control selected;
    private final RectF tbMinus = new RectF(), tbPlus = new RectF(), tbReset = new RectF(),
            tbCancel = new RectF(), tbDone = new RectF();
    private float hintY;

    /**
     * Releases everything and then calls send() with editing set. That sends an all-zero pad
     * state, so no button stays pressed while controls are being moved.
     */
    void startEditing() {
        release();
        editing = true;
        selected = null;
        pinchFinger = dragFinger = -1;
        send();
        invalidate();
    }

    /**
     * editing must be cleared before layoutControls, or it would return early. Saving comes first
     * so the reload reads the new values. Without saving, the reload restores the last saved
     * layout and discards the session's changes.
     */
    private void finishEditing(boolean save) {
        editing = false;
        selected = null;
        pinchFinger = dragFinger = -1;
        if (save) saveLayout();
        layoutControls();
        invalidate();
    }

    /**
     * Five toolbar buttons with widths 10, 10, 18, 18 and 18 units plus four 2-unit gaps, 82u in
     * all, centred across the width. With u = 10 and a width of 2000, the row starts at x 590.
     */
    private void layoutToolbar(float u) {
        float y0 = 3 * u, y1 = 12 * u, gap = 2 * u;
        float[] w = {10 * u, 10 * u, 18 * u, 18 * u, 18 * u};
        RectF[] rects = {tbMinus, tbPlus, tbReset, tbCancel, tbDone};
        float total = 4 * gap;
        for (float v : w) total += v;
        float x = (getWidth() - total) / 2;
        for (int i = 0; i < rects.length; ++i) {
            rects[i].set(x, y0, x + w[i], y1);
            x += w[i] + gap;
        }
        hintY = 17 * u;
    }

    /**
     * Returns the group a control edits with: its shared array, or just itself.
     */
    private Control[] members(Control c) {
        return c.group != null ? c.group : new Control[] {c};
    }

    /**
     * Among active controls within 1.1 times their size, returns the one whose centre is closest,
     * so overlapping hit areas resolve to the nearest control.
     */
    private Control editAt(float x, float y) {
        Control best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Control control : controls) {
            if (active(control) && control.hit(x, y, 1.1f)) {
                float d = (x - control.cx) * (x - control.cx) + (y - control.cy) * (y - control.cy);
                if (d < bestDistance) { best = control; bestDistance = d; }
            }
        }
        return best;
    }

    /**
     * Moves the selected control and its group by one offset. Each member narrows the allowed
     * range, so the group keeps its shape while staying inside the view. For example, a member
     * with rx 50 at cx 70 limits dx to at least -20.
     */
    private void moveSelected(float dx, float dy) {
        Control[] members = members(selected);
        // Clamp the offset so every member of the group stays on screen, where that is possible.
        float minX = -Float.MAX_VALUE, maxX = Float.MAX_VALUE, minY = -Float.MAX_VALUE, maxY = Float.MAX_VALUE;
        for (Control control : members) {
            minX = Math.max(minX, control.rx - control.cx);
            maxX = Math.min(maxX, getWidth() - control.rx - control.cx);
            minY = Math.max(minY, control.ry - control.cy);
            maxY = Math.min(maxY, getHeight() - control.ry - control.cy);
        }
        // If the group is larger than the view, the range is empty and the offset is applied
        // unclamped on that axis.
        if (minX <= maxX) dx = Math.max(minX, Math.min(maxX, dx));
        if (minY <= maxY) dy = Math.max(minY, Math.min(maxY, dy));
        for (Control control : members) {
            control.cx += dx;
            control.cy += dy;
        }
    }

    /**
     * Sets every member to the new scale. It spreads their centres from the group's centroid by
     * the ratio to the selected control's old scale. For example, going from 1.0 to 1.1 moves
     * arrows 10.5u from the centroid to 11.55u.
     */
    private void scaleSelectedTo(float newScale) {
        if (selected == null) return;
        newScale = clampScale(newScale);
        float factor = newScale / selected.scale;
        Control[] members = members(selected);
        float cx = 0, cy = 0;
        for (Control control : members) { cx += control.cx / members.length; cy += control.cy / members.length; }
        for (Control control : members) {
            control.scale = newScale;
            control.rx = control.drx * newScale;
            control.ry = control.dry * newScale;
            control.cx = cx + (control.cx - cx) * factor;
            control.cy = cy + (control.cy - cy) * factor;
        }
        // A zero move reruns the on-screen clamp after the size change.
        moveSelected(0, 0);
    }

    /**
     * Distance between the drag and pinch fingers, at least 1 so it is safe as a divisor. If
     * either pointer is missing, it returns the start distance, which makes the pinch ratio 1.
     */
    private float pinchDistance(MotionEvent event) {
        int a = event.findPointerIndex(dragFinger), b = event.findPointerIndex(pinchFinger);
        if (a < 0 || b < 0) return pinchStartDistance;
        float dx = event.getX(a) - event.getX(b), dy = event.getY(a) - event.getY(b);
        return Math.max(1, (float) Math.sqrt(dx * dx + dy * dy));
    }

    private void editTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        float x = event.getX(index), y = event.getY(index);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the first finger can press toolbar buttons or pick a control. A later
                // finger becomes the pinch finger, and only when something is selected.
                if (dragFinger < 0) {
                    // finishEditing invalidates itself, so returning here skips nothing.
                    if (tbDone.contains(x, y)) { finishEditing(true); return; }
                    if (tbCancel.contains(x, y)) { finishEditing(false); return; }
                    if (tbReset.contains(x, y)) { resetLayout(); selected = null; }
                    else if (tbMinus.contains(x, y)) {
                        if (selected != null) scaleSelectedTo(selected.scale / 1.1f);
                    }
                    else if (tbPlus.contains(x, y)) {
                        if (selected != null) scaleSelectedTo(selected.scale * 1.1f);
                    }
                    else {
                        Control hit = editAt(x, y);
                        if (hit != null) { selected = hit; dragFinger = id; lastX = x; lastY = y; }
                    }
                } else if (pinchFinger < 0 && selected != null) {
                    pinchFinger = id;
                    pinchStartDistance = pinchDistance(event);
                    pinchStartScale = selected.scale;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int i = event.findPointerIndex(dragFinger);
                if (i >= 0 && selected != null) {
                    // Pinch scale is relative to the scale when the pinch began. For example,
                    // start scale 1.0 with the fingers moving from 200 to 300 pixels apart gives
                    // 1.5.
                    if (pinchFinger >= 0) scaleSelectedTo(pinchStartScale * pinchDistance(event) / pinchStartDistance);
                    else moveSelected(event.getX(i) - lastX, event.getY(i) - lastY);
                    // lastX and lastY are updated during a pinch too, so the drag does not jump
                    // when the pinch finger lifts.
                    lastX = event.getX(i); lastY = event.getY(i);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting the drag finger also ends any pinch, since pinchDistance needs both
                // pointers.
                if (id == dragFinger) { dragFinger = -1; pinchFinger = -1; }
                else if (id == pinchFinger) pinchFinger = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragFinger = pinchFinger = -1;
                break;
        }
        invalidate();
    }

    /**
     * Dims the scene, draws the active controls at full opacity, then outlines every member of the
     * selected group and draws the toolbar and a hint.
     */
    private void drawEditing(Canvas canvas) {
        canvas.drawColor(0x66000000);
        for (Control control : controls) if (active(control)) drawControl(canvas, control);
        if (selected != null) {
            stroke.setColor(0xffe58a2e);
            stroke.setStrokeWidth(getHeight() * 0.008f);
            for (Control control : members(selected)) {
                if (control.round) canvas.drawCircle(control.cx, control.cy, control.rx * 1.12f, stroke);
                else {
                    rect.set(control.cx - control.rx * 1.12f, control.cy - control.ry * 1.25f,
                            control.cx + control.rx * 1.12f, control.cy + control.ry * 1.25f);
                    float r = Math.min(control.rx, control.ry);
                    canvas.drawRoundRect(rect, r, r, stroke);
                }
            }
        }
        float u = getHeight() / 100f;
        // The minus and plus buttons draw dimmed when nothing is selected; editTouch also ignores
        // them then.
        drawToolButton(canvas, tbMinus, "\u2212", selected != null, false);
        drawToolButton(canvas, tbPlus, "+", selected != null, false);
        drawToolButton(canvas, tbReset, "Reset", true, false);
        drawToolButton(canvas, tbCancel, "Cancel", true, false);
        drawToolButton(canvas, tbDone, "Done", true, true);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(0xfff2ede6);
        iconPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setFakeBoldText(false);
        iconPaint.setTextSize(3.6f * u);
        String hint = selected == null ? "Touch a button to pick it, then drag it to move it"
                : "Drag to move. Pinch with a second finger, or use \u2212 and +, to resize";
        canvas.drawText(hint, getWidth() / 2f, hintY + 2 * u, iconPaint);
    }

    /**
     * Draws a pill-shaped toolbar button. The primary style uses an accent fill with dark text.
     */
    private void drawToolButton(Canvas canvas, RectF rect, String label, boolean enabled, boolean primary) {
        float radius = rect.height() / 2;
        fill.setColor(primary ? 0xffe58a2e : 0xe6262019);
        canvas.drawRoundRect(rect, radius, radius, fill);
        stroke.setColor(0x88ffffff);
        stroke.setStrokeWidth(getHeight() * 0.003f);
        canvas.drawRoundRect(rect, radius, radius, stroke);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(primary ? 0xff1c1814 : (enabled ? 0xfff2ede6 : 0x66f2ede6));
        iconPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setFakeBoldText(true);
        iconPaint.setTextSize(rect.height() * 0.48f);
        // Offsetting the baseline by half of ascent plus descent centres the text vertically on
        // the rectangle.
        canvas.drawText(label, rect.centerX(), rect.centerY() - (iconPaint.descent() + iconPaint.ascent()) / 2,
                iconPaint);
    }

    /**
     * Makes the control a circle of radius r.
     */
    private static void place(Control control, float cx, float cy, float r) {
        control.cx = cx; control.cy = cy; control.rx = r; control.ry = r; control.round = true;
    }

    /**
     * Makes the control a rounded rectangle with the given half-width and half-height.
     */
    private static void box(Control control, float cx, float cy, float rx, float ry) {
        control.cx = cx; control.cy = cy; control.rx = rx; control.ry = ry; control.round = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In gamepad mode, only a first-finger press on settings is handled. Everything else
        // returns false, so this view does not consume the touch.
        if (gamepadMode() && !editing) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && controlAt(event.getX(), event.getY()) == settings) {
                // Posted so the panel opens on a later main-loop turn instead of during touch
                // dispatch.
                handler.post(this::showSettings);
                return true;
            }
            return false;
        }
        if (editing) { editTouch(event); return true; }
        int action = event.getActionMasked(), index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the pointer that changed is passed for down and up events, while a move
                // event carries all pointers.
                down(event.getPointerId(index), event.getX(index), event.getY(index)); break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++)
                    move(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                up(event.getPointerId(index)); break;
            case MotionEvent.ACTION_CANCEL:
                release(); break;
        }
        // Every handled event pushes the full pad state again, so the native side always gets a
        // complete snapshot.
        send();
        invalidate();
        return true;
    }

    /**
     * A press on a control claims it only if no other finger holds it. A press on empty space
     * anchors a floating stick in that half of the view. The right stick gets a finger even when
     * cameraStickShown is false, which only governs drawing.
     */
    private void down(int finger, float x, float y) {
        Control control = controlAt(x, y);
        if (control == settings) { handler.post(this::showSettings); return; }
        // When controls are hidden, only the settings button still responds to a press.
        if (!controlsShown) return; // only the settings button stays usable while the controls are hidden
        if (control != null) {
            if (control.finger < 0) control.finger = finger;
            return;
        }
        Stick stick = x < getWidth() / 2f ? left : right;
        if (stick.finger < 0) {
            stick.finger = finger;
            stick.cx = x;
            stick.cy = y;
            stick.kx = stick.ky = 0;
        }
    }

    private void move(int finger, float x, float y) {
        for (Stick stick : new Stick[] {left, right})
            if (stick.finger == finger) moveStick(stick, x, y);
        for (Control control : controls) {
            // A swipe can leave one control and enter another without lifting the finger.
            if (control.finger == finger && !control.hit(x, y, 1.15f)) {
                control.finger = -1;
                Control next = controlAt(x, y);
                // The finger moves over only to a free control, and never to settings, which would
                // otherwise open the panel on a swipe.
                if (next != null && next != settings && next.finger < 0) next.finger = finger;
            }
        }
    }

    /**
     * Frees whatever the lifted finger held; a released stick recentres its knob so its axes
     * return to zero.
     */
    private void up(int finger) {
        for (Stick stick : new Stick[] {left, right})
            if (stick.finger == finger) {
                stick.finger = -1;
                stick.kx = stick.ky = 0;
            }
        for (Control control : controls) if (control.finger == finger) control.finger = -1;
    }

    /**
     * Drops every held control and stick and pushes the neutral state at once.
     */
    private void release() {
        for (Stick stick : new Stick[] {left, right}) {
            stick.finger = -1;
            stick.kx = stick.ky = 0;
        }
        for (Control control : controls) control.finger = -1;
        send();
        invalidate();
    }

    /**
     * Same nearest-centre choice as editAt, with the 1.15 slack used for live touches.
     */
    private Control controlAt(float x, float y) {
        Control best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Control control : controls) {
            if (!active(control) || !control.hit(x, y, 1.15f)) continue;
            float dx = x - control.cx, dy = y - control.cy, d = dx * dx + dy * dy;
            if (d < bestDistance) { best = control; bestDistance = d; }
        }
        return best;
    }

    /**
     * Limits the knob offset to stickRadius while keeping its direction. With radius 160 and an
     * offset of (300, 400), the distance is 500, so the offset becomes (96, 128).
     */
    private void moveStick(Stick stick, float x, float y) {
        float dx = x - stick.cx, dy = y - stick.cy, d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d > stickRadius) { dx *= stickRadius / d; dy *= stickRadius / d; }
        stick.kx = dx;
        stick.ky = dy;
    }

    private void showSettings() {
        new SettingsPanel(getContext(), this).show();
    }

    private boolean controlsShown = true;
    private boolean cameraStickShown = false;
    private boolean dpadShown = false;
    /**
     * The four arrows count only while the d-pad is enabled; every other control is always active.
     */
    private boolean active(Control control) {
        return dpadShown || (control != up && control != down && control != leftArrow && control != rightArrow);
    }
    private boolean xboxLayout;
    private float controlsAlpha = 1f;
    /**
     * Reloads the display options from preferences. The opacity percentage is limited to 25..100
     * and becomes 0.25..1.
     */
    void applyPrefs() {
        SharedPreferences prefs = prefs();
        controlsAlpha = Math.max(25, Math.min(100, prefs.getInt(GameActivity.CONTROLS_ALPHA, 100))) / 100f;
        controlsShown = prefs.getBoolean(GameActivity.CONTROLS_SHOWN, true);
        xboxLayout = prefs.getInt(GameActivity.CONTROLS_LAYOUT, 0) == 1;
        dpadShown = prefs.getBoolean(GameActivity.DPAD_SHOWN, false);
        cameraStickShown = prefs.getBoolean(GameActivity.CAMERA_STICK_SHOWN, false);
        forceTouch = prefs.getBoolean(GameActivity.FORCE_TOUCH, false);
        // Releases all input when controls or the d-pad are hidden, or in gamepad mode, so no
        // hidden control can stay held.
        if (!controlsShown || !dpadShown || gamepadMode()) release();
        invalidate();
    }

    /**
     * Builds the pad state from the held controls: bits are OR-ed into buttons, and each analog
     * slot a control uses goes to 255. The stick offsets are converted by axis().
     */
    private void send() {
        if (editing) {
            // While editing, a neutral state is sent regardless of what is held.
            nativeSetPad(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            return;
        }
        int buttons = 0;
        // Indexed by the analog slots A, B, X, Y, BLACK, WHITE, LT, RT.
        int[] trig = new int[8];
        for (Control control : controls) {
            if (control.finger >= 0 && control != settings) {
                buttons |= control.bit;
                if (control.analog >= 0) trig[control.analog] = 255;
                if (control.analog2 >= 0) trig[control.analog2] = 255;
            }
        }
        nativeSetPad(buttons, trig[0], trig[1], trig[2], trig[3], trig[4], trig[5], trig[6], trig[7],
                axis(left.kx), -axis(left.ky), axis(right.kx), -axis(right.ky));
    }

    /**
     * Maps an offset in pixels to a signed 16-bit axis value. With stickRadius 160, an offset of
     * 96 gives round(0.6 × 32767) = 19660.
     */
    private int axis(float value) {
        int a = Math.round(value / stickRadius * 32767f);
        return Math.max(-32768, Math.min(32767, a));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (editing) { drawEditing(canvas); return; }
        if (gamepadMode()) {
            drawControl(canvas, settings); // with a gamepad only the settings button is shown
            return;
        }
        drawStick(canvas, left);
        if (cameraStickShown) drawStick(canvas, right);
        // Settings is drawn even when the other controls are hidden, matching down(), where it
        // stays usable.
        for (Control control : controls) if ((controlsShown && active(control)) || control == settings) drawControl(canvas, control);
    }

    /**
     * Draws a stick only while a finger holds it, as a base ring at the anchor plus a knob at the
     * current offset.
     */
    private void drawStick(Canvas canvas, Stick stick) {
        if (stick.finger < 0) return;
        fill.setColor(0x22ffffff);
        canvas.drawCircle(stick.cx, stick.cy, stickRadius, fill);
        stroke.setColor(0x88ffffff);
        stroke.setStrokeWidth(getHeight() * 0.004f);
        canvas.drawCircle(stick.cx, stick.cy, stickRadius, stroke);
        fill.setColor(0xaaffffff);
        canvas.drawCircle(stick.cx + stick.kx, stick.cy + stick.ky, stickRadius * 0.45f, fill);
    }

    private void drawControl(Canvas canvas, Control control) {
        boolean pressed = control.finger >= 0;
        // The opacity setting does not fade settings, or any control during editing.
        float faded = (control == settings || editing) ? 1f : controlsAlpha;
        // Base fill alpha is 85 idle and 204 pressed, times the fade. For example, fade 0.5 gives
        // round(42.5) = 43 when idle.
        int alpha = Math.round((pressed ? 204 : 85) * faded);
        boolean xbox = xboxLayout && control.xboxLabel != null;
        // Keeps the control's RGB and replaces its alpha byte.
        fill.setColor(alpha << 24 | ((xbox ? control.xboxColor : control.color) & 0x00ffffff));
        stroke.setColor(0xaaffffff);
        stroke.setStrokeWidth(getHeight() * 0.004f);
        if (control.round) {
            canvas.drawCircle(control.cx, control.cy, control.rx, fill);
            canvas.drawCircle(control.cx, control.cy, control.rx, stroke);
        } else {
            rect.set(control.cx - control.rx, control.cy - control.ry, control.cx + control.rx, control.cy + control.ry);
            float radius = Math.min(control.rx, control.ry);
            canvas.drawRoundRect(rect, radius, radius, fill);
            canvas.drawRoundRect(rect, radius, radius, stroke);
        }
        // The icon box is 1.45 times the smaller half-extent. For rx 80, it is 116 pixels, drawn
        // by scaling the 24-unit paths by 116/24.
        float size = Math.min(control.rx, control.ry) * 1.45f;
        // Pressed icons are opaque black; idle ones are white at alpha 242, both times the fade.
        int icon = Math.round((pressed ? 255 : 242) * faded) << 24 | (pressed ? 0x00000000 : 0x00ffffff);
        // With the alternate layout on, controls that have a label show it as text instead of
        // their icon.
        if (xbox) {
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setColor(icon);
            iconPaint.setTextAlign(Paint.Align.CENTER);
            iconPaint.setFakeBoldText(true);
            // Two-letter labels get a smaller text size than single letters so they fit the
            // control.
            iconPaint.setTextSize(Math.min(control.rx, control.ry) * (control.xboxLabel.length() > 1 ? 0.95f : 1.2f));
            canvas.drawText(control.xboxLabel, control.cx, control.cy - (iconPaint.descent() + iconPaint.ascent()) / 2,
                    iconPaint);
            return;
        }
        canvas.save();
        canvas.translate(control.cx - size / 2, control.cy - size / 2);
        canvas.scale(size / 24f, size / 24f);
        if (control.icon.fill != null) {
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setColor(icon);
            canvas.drawPath(control.icon.fill, iconPaint);
        }
        if (control.icon.stroke != null) {
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(control.icon.strokeWidth);
            iconPaint.setColor(icon);
            canvas.drawPath(control.icon.stroke, iconPaint);
        }
        canvas.restore();
    }

    /**
     * Receives one complete pad snapshot. Its analog parameters follow the A..RT slot order used
     * to index trig in send().
     */
    static native void nativeSetPad(int buttons, int analogA, int analogB, int analogX, int analogY,
            int analogBlack, int analogWhite, int leftTrigger, int rightTrigger, int moveX, int moveY,
            int cameraX, int cameraY);
}
