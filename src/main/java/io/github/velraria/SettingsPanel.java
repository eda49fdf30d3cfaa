/*
 * Builds and shows a full-screen settings dialog over the game. Every choice in it is read from
 * and written to the preferences file named by GameActivity.PREFS, and most take effect at once
 * through native calls or the TouchControls owner. show() creates a dimmed backdrop that closes on
 * tap and a centered card split 3:7 into an info column and a scrolling column of sections. Each
 * section builds its controls from the stored values and attaches listeners that save and apply
 * each change. Renderer, picture shape and voices also show a restart note while the saved choice
 * differs from the one the running game started with.
 */
package io.github.velraria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class SettingsPanel {
    /**
     * Opened by the two link rows at the bottom of the left column, through open().
     */
    static final String TELEGRAM = "https://t.example/examplegroup";
    static final String SOURCE = "https://git.example/example-user/example-repo";

    /**
     * Shared by the resolution and opacity sliders, so both run from 25 to 100 in steps of 5.
     */
    private static final int MIN_PERCENT = 25;
    private static final int MAX_PERCENT = 100;
    private static final int STEP = 5;

    private final Context ctx;
    private final TouchControls owner;
    /**
     * Opened once in the constructor; every listener below writes through this same instance with
     * apply().
     */
    private final SharedPreferences prefs;
    /**
     * Pixels per dp, read once; dp() and round() scale every size and margin by it.
     */
    private final float density;

    /**
     * Holds only the three resolution preset chips, each tagged with its Integer percent so
     * updateResolution can highlight the one that matches. The frame-rate chips are not added
     * here, so their colors never change after creation.
     */
    private final List<TextView> chips = new ArrayList<>();
    /**
     * Kept as fields because the preset chip listeners and updateResolution reach them outside
     * graphicsSection.
     */
    private FancySlider resolution;
    private TextView resolutionLabel;
    private TextView restartNote;
    /**
     * Assigned in show() before any view is built, because the backdrop, the close button and Edit
     * layout all dismiss it.
     */
    private Dialog dialog;

    SettingsPanel(Context ctx, TouchControls owner) {
        this.ctx = ctx;
        this.owner = owner;
        prefs = ctx.getSharedPreferences(GameActivity.PREFS, Context.MODE_PRIVATE);
        density = ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(18) is 49.5, which rounds to 50.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }

    void show() {
        dialog = new Dialog(ctx, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        Window window = dialog.getWindow();
        // The backdrop is black with alpha 0xB0, 176 of 255, so the game stays faintly visible
        // behind the card.
        window.setBackgroundDrawable(new ColorDrawable(0xB0000000));
        // Without MATCH_PARENT the dialog window would wrap its content, and the backdrop could
        // not cover the screen to catch outside taps.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= 28) {
            // Let the dialog extend into the display cutout.
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        // Hide the system bars while the dialog is open.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        FrameLayout scrim = new FrameLayout(ctx);
        // A tap that lands outside the card reaches this backdrop and closes the dialog.
        scrim.setOnClickListener(view -> dialog.dismiss());

        // Sizes come from the owner view, which must already be laid out. With a 2400 x 1080 px
        // owner at density 3, the width is min(2160, 2700) = 2160 and the height is min(1290,
        // 1015) = 1015.
        int width = Math.min(Math.round(owner.getWidth() * 0.9f), dp(900));
        int height = Math.min(dp(430), Math.round(owner.getHeight() * 0.94f));

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackground(round(CARD, 22));
        // Making the card clickable consumes taps on it, so they do not fall through to the
        // backdrop and dismiss the dialog.
        card.setClickable(true);
        // A zero width with weights 3 and 7 splits the card's width 30/70 between the columns.
        card.addView(leftColumn(), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
        card.addView(rightColumn(), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 7));
        scrim.addView(card, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

        dialog.setContentView(scrim);
        dialog.show();
    }

    private View leftColumn() {
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(18), dp(18), dp(12), dp(18));

        column.addView(new IconView(ctx), new LinearLayout.LayoutParams(dp(84), dp(84)));

        TextView title = text("Settings", 22, TEXT, true);
        title.setGravity(Gravity.CENTER);
        column.addView(title, margin(wrap(), 0, 12, 0, 0));

        TextView about = text("Ratatouille for Android", 13, DIM, false);
        about.setGravity(Gravity.CENTER);
        column.addView(about, margin(wrap(), 0, 2, 0, 0));

        TextView version = text("Version " + versionName(), 12, DIM, false);
        version.setGravity(Gravity.CENTER);
        column.addView(version, margin(wrap(), 0, 2, 0, 0));

        // This zero-size view with weight 1 takes all spare height, which pushes the two link rows
        // to the bottom of the column.
        View push = new View(ctx);
        column.addView(push, new LinearLayout.LayoutParams(0, 0, 1));

        column.addView(link(Icons.TELEGRAM, "Telegram group", TELEGRAM), margin(match(), 0, 0, 0, 8));
        column.addView(link(Icons.CODE, "Source code", SOURCE), match());
        return column;
    }

    private View rightColumn() {
        // The sections together are taller than the card's capped height, so the right column
        // scrolls while the left one stays fixed.
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(6), dp(14), dp(18), dp(14));

        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.END);
        FrameLayout close = new FrameLayout(ctx);
        close.setBackground(round(FIELD, 18));
        close.addView(new IconView(ctx, Icons.CLOSE, TEXT), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        close.setOnClickListener(view -> dialog.dismiss());
        head.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
        column.addView(head, margin(match(), 0, 0, 0, 6));

        column.addView(graphicsSection(), margin(match(), 0, 0, 0, 10));
        column.addView(screenSection(), margin(match(), 0, 0, 0, 10));
        // The voice picker appears only when the Russian language data is available; otherwise
        // there is nothing to choose between.
        if (Languages.available(ctx, Languages.RUSSIAN)) {
            column.addView(voicesSection(), margin(match(), 0, 0, 0, 10));
        }
        column.addView(controlsSection(), match());
        scroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /**
     * Returns a rounded vertical panel that already holds the icon and title bar; callers append
     * their own rows under it.
     */
    private LinearLayout section(Glyph glyph, String title) {
        LinearLayout section = new LinearLayout(ctx);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setBackground(round(SECTION, 16));
        section.setPadding(dp(16), dp(12), dp(16), dp(14));

        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(new IconView(ctx, glyph, ACCENT), new LinearLayout.LayoutParams(dp(20), dp(20)));
        bar.addView(text(title, 15, ACCENT, true), margin(wrap(), 8, 0, 0, 0));
        section.addView(bar, margin(match(), 0, 0, 0, 6));
        return section;
    }

    private View graphicsSection() {
        LinearLayout section = section(Icons.GRAPHICS, "Graphics");

        // Defaults to full resolution, 100%, when nothing has been saved yet.
        int percent = prefs.getInt(GameActivity.RESOLUTION, MAX_PERCENT);
        // Left empty here and filled by the updateResolution(percent) call at the end of this
        // method.
        resolutionLabel = text("", 14, TEXT, false);
        section.addView(resolutionLabel);

        resolution = new FancySlider(ctx, MIN_PERCENT, MAX_PERCENT, STEP);
        resolution.setValue(percent);
        // While dragging, onChange only refreshes the label and chip highlight. Saving the value
        // and calling the native side happen once, in onStop.
        resolution.setListener(new FancySlider.Listener() {
            @Override
            public void onChange(int value) {
                updateResolution(value);
            }

            @Override
            public void onStop(int value) {
                commitResolution(value);
            }
        });
        section.addView(resolution, match());

        LinearLayout presets = new LinearLayout(ctx);
        for (int preset : new int[] { 50, 75, 100 }) {
            TextView chip = text(preset + "%", 14, TEXT, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(18), dp(8), dp(18), dp(8));
            // Calls commitResolution directly rather than relying on the slider to report the new
            // value.
            chip.setOnClickListener(view -> {
                resolution.setValue(preset);
                commitResolution(preset);
            });
            // The tag must be an Integer, because updateResolution casts it back to int to
            // compare.
            chip.setTag(preset);
            chips.add(chip);
            presets.addView(chip, margin(wrap(), 0, 0, 8, 0));
        }
        section.addView(presets);

        section.addView(text("A lower resolution is faster and a little softer.", 12, DIM, false),
                margin(wrap(), 0, 8, 0, 12));

        TextView frameLimitLabel = text("", 14, TEXT, false);
        int limit = GameActivity.frameLimit(prefs);
        frameLimitLabel.setText(frameLimitText(limit));
        section.addView(frameLimitLabel);

        FancySlider frameLimit = new FancySlider(ctx, GameActivity.FPS_MIN, GameActivity.FPS_MAX, 1);
        frameLimit.setValue(limit);
        // Unlike resolution, each onChange of the frame limit is saved and sent to the native side
        // at once, so onStop has nothing left to do.
        frameLimit.setListener(new FancySlider.Listener() {
            @Override
            public void onChange(int fps) {
                frameLimitLabel.setText(frameLimitText(fps));
                prefs.edit().putInt(GameActivity.FPS_LIMIT, fps).apply();
                GameActivity.nativeSetFrameLimit(fps);
            }

            @Override
            public void onStop(int fps) {
            }
        });
        section.addView(frameLimit, match());

        LinearLayout picks = new LinearLayout(ctx);
        for (int fps : new int[] { 30, 60, 90, 120 }) {
            TextView chip = chip(String.valueOf(fps), false);
            // Repeats the slider's onChange steps itself, keeping the label, the stored value and
            // the native limit in step with the chip.
            chip.setOnClickListener(view -> {
                frameLimit.setValue(fps);
                frameLimitLabel.setText(frameLimitText(fps));
                prefs.edit().putInt(GameActivity.FPS_LIMIT, fps).apply();
                GameActivity.nativeSetFrameLimit(fps);
            });
            picks.addView(chip, margin(wrap(), 0, 0, 8, 0));
        }
        section.addView(picks);

        section.addView(text("A lower limit keeps the phone cooler and the battery longer. The screen's own refresh "
                + "rate is a limit too.", 12, DIM, false), margin(wrap(), 0, 8, 0, 12));

        section.addView(text("Frame rate counter", 14, TEXT, false));
        Segmented counter = new Segmented(ctx, "Shown", "Hidden");
        // Segment 0 means shown, so a stored true selects index 0 and false selects index 1.
        counter.setSelected(prefs.getBoolean(GameActivity.FPS_COUNTER, false) ? 0 : 1);
        counter.setListener(index -> {
            boolean show = index == 0;
            prefs.edit().putBoolean(GameActivity.FPS_COUNTER, show).apply();
            // The counter is applied immediately only when the dialog's context is the
            // GameActivity itself; otherwise the saved value is all that changes.
            if (ctx instanceof GameActivity) {
                ((GameActivity) ctx).applyFpsCounter();
            }
        });
        section.addView(counter, margin(wrap(), 0, 6, 0, 12));

        section.addView(text("Renderer", 14, TEXT, false));
        // The segment index, 0 Auto, 1 Vulkan or 2 OpenGL ES, is stored directly as the RENDERER
        // preference, so this order must match GameActivity.renderer().
        Segmented picker = new Segmented(ctx, "Auto", "Vulkan", "OpenGL ES");
        picker.setSelected(GameActivity.renderer(prefs));
        TextView restart = text("Restart the game to apply this.", 12, ACCENT, true);
        // The note is visible while the saved renderer differs from the one the game started with.
        // Picking the started renderer again hides it.
        restart.setVisibility(GameActivity.renderer(prefs) == GameActivity.startedRenderer ? View.GONE : View.VISIBLE);
        picker.setListener(index -> {
            prefs.edit().putInt(GameActivity.RENDERER, index).apply();
            GameActivity.clearRendererCheck(ctx);
            restart.setVisibility(index == GameActivity.startedRenderer ? View.GONE : View.VISIBLE);
        });
        section.addView(picker, margin(wrap(), 0, 6, 0, 0));
        section.addView(text(runningRendererText() + " Auto uses Vulkan and switches to OpenGL ES when Vulkan does "
                + "not start or did not get through its first start. Pick OpenGL ES if the picture is black, garbled "
                + "or the game closes on its own.", 12, DIM, false), margin(wrap(), 0, 8, 0, 0));
        section.addView(restart, margin(wrap(), 0, 4, 0, 0));

        // Runs last because the preset chips must already be in the chips list to get their
        // highlight; the label itself was created above.
        updateResolution(percent);
        return section;
    }

    /**
     * Returns an empty string when the native library is not loaded or reports anything other than
     * Vulkan or OpenGL ES. The hint text below then starts with a space.
     */
    private static String runningRendererText() {
        // Starts as RENDERER_AUTO so that, when the native call throws, active keeps that value
        // and the method falls through to the empty string.
        int active = GameActivity.RENDERER_AUTO;
        try {
            active = GameActivity.nativeGetActiveRenderer();
        } catch (UnsatisfiedLinkError ignored) {
            // Without the native library there is nothing to report.
        }
        if (active == GameActivity.RENDERER_VULKAN) {
            return "Running on Vulkan.";
        }
        if (active == GameActivity.RENDERER_GLES) {
            return "Running on OpenGL ES.";
        }
        return "";
    }

    private static String frameLimitText(int fps) {
        // The three spaces separate the caption from the value, matching the resolution and
        // opacity labels.
        return "Frame rate limit   " + fps + " FPS";
    }

    private void updateResolution(int percent) {
        // The preview is the owner's size scaled by the percent: a 2400 x 1080 owner at 75 gives
        // 1800 x 810.
        int width = Math.round(owner.getWidth() * percent / 100f);
        int height = Math.round(owner.getHeight() * percent / 100f);
        resolutionLabel.setText("Resolution   " + percent + "%   " + width + " x " + height);
        for (TextView chip : chips) {
            // The preset whose tag equals the value gets the accent background and dark text. At a
            // value such as 65, no chip is highlighted.
            boolean active = (int) chip.getTag() == percent;
            chip.setBackground(round(active ? ACCENT : FIELD, 18));
            // Inactive chips use the same light text color that chip() gives an off chip.
            chip.setTextColor(active ? CARD : 0xFFD8D0C6);
        }
    }

    /**
     * Refreshes the label and highlight, saves the percent, then hands it to the native side;
     * slider release and preset chips both end here.
     */
    private void commitResolution(int percent) {
        updateResolution(percent);
        prefs.edit().putInt(GameActivity.RESOLUTION, percent).apply();
        GameActivity.nativeSetResolution(percent);
    }

    private View screenSection() {
        LinearLayout section = section(Icons.SCREEN, "Screen");
        section.addView(text("Picture shape", 14, TEXT, false));

        // The index, 0 fill, 1 16:9 or 2 4:3, is both saved and sent to the native side right
        // away. The note below still appears while it differs from the mode the game started with.
        Segmented picker = new Segmented(ctx, "Fill the screen", "16:9", "Original 4:3");
        picker.setSelected(GameActivity.displayMode(prefs));
        restartNote = text("Restart the game to apply this.", 12, ACCENT, true);
        restartNote.setVisibility(GameActivity.displayMode(prefs) == GameActivity.startedDisplayMode ? View.GONE : View.VISIBLE);
        picker.setListener(index -> {
            prefs.edit().putInt(GameActivity.DISPLAY_MODE, index).apply();
            GameActivity.nativeSetDisplayMode(index);
            restartNote.setVisibility(index == GameActivity.startedDisplayMode ? View.GONE : View.VISIBLE);
        });
        section.addView(picker, margin(wrap(), 0, 6, 0, 0));

        section.addView(text("Fill widens the picture to your screen, up to 21:9; menus stretch with it. 16:9 keeps the "
                + "widescreen shape with bars. Original 4:3 is the picture as the console drew it on a 4:3 TV.",
                12, DIM, false), margin(wrap(), 0, 8, 0, 0));
        section.addView(restartNote, margin(wrap(), 0, 4, 0, 0));
        return section;
    }

    private View voicesSection() {
        LinearLayout section = section(Icons.SCREEN, "Voices");
        section.addView(text("Voices and cutscenes", 14, TEXT, false));

        // Maps picker index to language code, so this order must match the two labels below.
        String[] installed = { Languages.ENGLISH, Languages.RUSSIAN };
        Segmented picker = new Segmented(ctx, "English", "Русский");
        // Any current language other than Russian selects English.
        picker.setSelected(Languages.RUSSIAN.equals(Languages.current(ctx)) ? 1 : 0);
        TextView restart = text("Restart the game to apply this.", 12, ACCENT, true);
        restart.setVisibility(Languages.current(ctx).equals(GameActivity.startedLanguage) ? View.GONE : View.VISIBLE);
        picker.setListener(index -> {
            Languages.choose(ctx, installed[index]);
            // The note hides only when the chosen language equals the one the game started with.
            restart.setVisibility(installed[index].equals(GameActivity.startedLanguage) ? View.GONE : View.VISIBLE);
        });
        section.addView(picker, margin(wrap(), 0, 6, 0, 0));

        section.addView(text("The menus and subtitles stay English.", 12, DIM, false), margin(wrap(), 0, 8, 0, 0));
        section.addView(restart, margin(wrap(), 0, 4, 0, 0));
        return section;
    }

    private View controlsSection() {
        LinearLayout section = section(Icons.CONTROLS, "On-screen controls");

        TextView opacityLabel = text("", 14, TEXT, false);
        // Opacity defaults to 100% when nothing has been saved.
        int alpha = prefs.getInt(GameActivity.CONTROLS_ALPHA, 100);
        opacityLabel.setText("Button opacity   " + alpha + "%");
        section.addView(opacityLabel);

        FancySlider opacity = new FancySlider(ctx, MIN_PERCENT, MAX_PERCENT, STEP);
        opacity.setValue(alpha);
        // Every step of the slider is saved and pushed to the owner through applyPrefs, so the
        // buttons fade as the user drags.
        opacity.setListener(new FancySlider.Listener() {
            @Override
            public void onChange(int value) {
                opacityLabel.setText("Button opacity   " + value + "%");
                prefs.edit().putInt(GameActivity.CONTROLS_ALPHA, value).apply();
                owner.applyPrefs();
            }

            @Override
            public void onStop(int value) {
            }
        });
        section.addView(opacity, match());

        section.addView(text("Button style", 14, TEXT, false), margin(wrap(), 0, 4, 0, 0));
        Segmented style = new Segmented(ctx, "Game icons", "Xbox buttons");
        // Any stored layout other than 1 shows the first segment, "Game icons".
        style.setSelected(prefs.getInt(GameActivity.CONTROLS_LAYOUT, 0) == 1 ? 1 : 0);
        style.setListener(index -> {
            prefs.edit().putInt(GameActivity.CONTROLS_LAYOUT, index).apply();
            owner.applyPrefs();
        });
        section.addView(style, margin(wrap(), 0, 6, 0, 8));

        section.addView(text("Show the buttons", 14, TEXT, false), margin(wrap(), 0, 4, 0, 0));
        Segmented shown = new Segmented(ctx, "Shown", "Hidden");
        // Buttons default to shown, while the D-pad and camera stick below default to hidden.
        shown.setSelected(prefs.getBoolean(GameActivity.CONTROLS_SHOWN, true) ? 0 : 1);
        shown.setListener(index -> {
            prefs.edit().putBoolean(GameActivity.CONTROLS_SHOWN, index == 0).apply();
            owner.applyPrefs();
        });
        section.addView(shown, margin(wrap(), 0, 6, 0, 0));
        section.addView(text("Hidden is for a gamepad the phone does not report. The settings button stays.",
                12, DIM, false), margin(wrap(), 0, 8, 0, 8));

        section.addView(text("Force on-screen controls", 14, TEXT, false), margin(wrap(), 0, 4, 0, 0));
        Segmented force = new Segmented(ctx, "Off", "On");
        // Here segment 1 means true, the reverse of the Shown/Hidden pickers, because its labels
        // are Off then On.
        force.setSelected(prefs.getBoolean(GameActivity.FORCE_TOUCH, false) ? 1 : 0);
        force.setListener(index -> {
            prefs.edit().putBoolean(GameActivity.FORCE_TOUCH, index == 1).apply();
            owner.applyPrefs();
        });
        section.addView(force, margin(wrap(), 0, 6, 0, 0));
        section.addView(text("On keeps the buttons when the phone reports a gamepad that is not there "
                + "(uinput-goodix and the like).", 12, DIM, false), margin(wrap(), 0, 8, 0, 8));

        section.addView(text("D-pad arrows", 14, TEXT, false), margin(wrap(), 0, 4, 0, 0));
        Segmented arrows = new Segmented(ctx, "Shown", "Hidden");
        arrows.setSelected(prefs.getBoolean(GameActivity.DPAD_SHOWN, false) ? 0 : 1);
        arrows.setListener(index -> {
            prefs.edit().putBoolean(GameActivity.DPAD_SHOWN, index == 0).apply();
            owner.applyPrefs();
        });
        section.addView(arrows, margin(wrap(), 0, 6, 0, 0));
        section.addView(text("The arrows are for the mini-games and menus that ask for the D-pad.", 12, DIM, false),
                margin(wrap(), 0, 8, 0, 8));

        section.addView(text("Camera stick", 14, TEXT, false), margin(wrap(), 0, 4, 0, 0));
        Segmented stick = new Segmented(ctx, "Shown", "Hidden");
        stick.setSelected(prefs.getBoolean(GameActivity.CAMERA_STICK_SHOWN, false) ? 0 : 1);
        stick.setListener(index -> {
            prefs.edit().putBoolean(GameActivity.CAMERA_STICK_SHOWN, index == 0).apply();
            owner.applyPrefs();
        });
        section.addView(stick, margin(wrap(), 0, 6, 0, 0));
        section.addView(text("Draws the stick under your finger on the right half. It turns the camera either way.",
                12, DIM, false), margin(wrap(), 0, 8, 0, 8));

        section.addView(text("Button layout", 14, TEXT, false), margin(wrap(), 0, 4, 0, 0));
        LinearLayout buttons = new LinearLayout(ctx);
        TextView edit = chip("Edit layout", true);
        // The dialog closes before editing starts, so the owner's editing mode is not covered by
        // it.
        edit.setOnClickListener(view -> {
            dialog.dismiss();
            owner.startEditing();
        });
        buttons.addView(edit, margin(wrap(), 0, 0, 8, 0));
        TextView reset = chip("Reset to default", false);
        // Reset leaves the dialog open and confirms with a toast, since the moved buttons are
        // hidden behind the card.
        reset.setOnClickListener(view -> {
            owner.resetLayout();
            Toast.makeText(ctx, "The buttons are back in their default places", Toast.LENGTH_SHORT).show();
        });
        buttons.addView(reset, wrap());
        section.addView(buttons, margin(wrap(), 0, 6, 0, 0));
        section.addView(text("Drag the buttons where you want them, and pinch or use − and + to size them.",
                12, DIM, false), margin(wrap(), 0, 8, 0, 0));
        return section;
    }

    /**
     * An on chip gets the accent background with dark text; an off chip gets the field color with
     * light text.
     */
    private TextView chip(String label, boolean on) {
        TextView chip = text(label, 14, on ? CARD : 0xFFD8D0C6, true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(18), dp(8), dp(18), dp(8));
        chip.setBackground(round(on ? ACCENT : FIELD, 18));
        return chip;
    }

    /**
     * Falls back to "?" both when the package has no version name and when the package lookup
     * throws.
     */
    private String versionName() {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return name != null ? name : "?";
        } catch (Exception e) {
            return "?";
        }
    }

    private View link(Glyph glyph, String label, String url) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(round(FIELD, 14));
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.addView(new IconView(ctx, glyph, ACCENT), new LinearLayout.LayoutParams(dp(22), dp(22)));
        row.addView(text(label, 14, TEXT, true), margin(wrap(), 10, 0, 0, 0));
        row.setOnClickListener(view -> open(url));
        return row;
    }

    private void open(String url) {
        try {
            // NEW_TASK lets the view intent start even when ctx is not an Activity.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            Toast.makeText(ctx, "No app can open " + url, Toast.LENGTH_LONG).show();
        }
    }

    private TextView text(String content, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(ctx);
        view.setText(content);
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        // Uses fake bold on the paint rather than a bold typeface, so every label keeps the
        // default font.
        view.getPaint().setFakeBoldText(bold);
        return view;
    }

    /**
     * The radius is given in dp and scaled by density, so corners look the same on every screen.
     */
    private GradientDrawable round(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Each call returns new params, because margin() mutates the object it is given and a shared
     * instance would carry margins from one view to another.
     */
    private static LinearLayout.LayoutParams match() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets margins in dp and returns the same params object, so it can wrap match() or wrap()
     * inline.
     */
    private LinearLayout.LayoutParams margin(LinearLayout.LayoutParams params, float left, float top, float right, float bottom) {
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    /**
     * The dialog's color palette in ARGB, all fully opaque. CARD also serves as the text color on
     * highlighted chips.
     */
    private static final int CARD = 0xFF1C1814;
    private static final int SECTION = 0xFF262019;
    private static final int FIELD = 0xFF2E2822;
    private static final int ACCENT = 0xFFE58A2E;
    private static final int TEXT = 0xFFF2EDE6;
    private static final int DIM = 0xFF9A8F84;
}
