/*
 * Gets the game's files into the app's external files folder before the game activity starts,
 * either from the APK's bundled assets or from a folder or zip the user picks. onCreate reads the
 * bundled manifest; a non-empty list is unpacked unless the ".unpacked" marker already matches,
 * otherwise a marker plus default.xbe is enough to skip setup, and failing that the two pick
 * buttons are shown. Picks come back through onActivityResult, which hands the copy or unzip to a
 * worker thread; workers report through showProgress and fail, which post to the UI thread. Every
 * path deletes the marker first, writes it only after the last file, then calls launch, which may
 * stop once for the voice-language choice.
 */
package io.github.velraria;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * First-run only: read the bundled game list and unpack the assets into `<external files>/game`,
 * or - with no bundled game - ask for the user's own copy instead: a game folder (picked with the
 * Storage Access Framework) or the game's zip (ratatouille-game.zip).
 */
public class SetupActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the folder pick from the zip pick.
     */
    private static final int PICK_FOLDER = 1;
    private static final int PICK_ZIP = 2;
    private static final String XBE = "default.xbe";

    /**
     * Views built by buildUi and then shown or hidden by each step; workers only touch them
     * through runOnUiThread.
     */
    private ProgressBar bar;
    private TextView status;
    private Button choose;
    private Button chooseZip;
    private LinearLayout box;
    /**
     * Destination root for every path below; the ".unpacked" marker also lives here.
     */
    private File game;
    /**
     * System.nanoTime of the last posted progress update; starts at 0, so the first call always
     * posts.
     */
    private long lastUi;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Set before anything else, since both the marker check and requireSpace read it.
        game = new File(getExternalFilesDir(null), "game");
        buildUi();
        AssetManager am = getAssets();
        List<String> list = new ArrayList<>();
        long total = 0;
        // game.list: one "<size>\t<path>" line per bundled file.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(am.open("game.list"), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                int tab = l.indexOf('\t');
                if (tab > 0) {
                    // Sizes add up to the byte total used for the space check, the progress bar
                    // and the marker; a non-numeric size makes the catch below drop the whole
                    // list.
                    total += Long.parseLong(l.substring(0, tab));
                    list.add(l.substring(tab + 1));
                }
            }
        } catch (IOException | NumberFormatException none) {
            // No readable manifest = no bundled game.
            list.clear();
        }
        if (!list.isEmpty()) {
            // Marker of file count and total bytes, e.g. 3 files of 400, 500 and 100 bytes give
            // "3:1000"; a different bundled list gives a different marker and forces a fresh
            // unpack.
            String marker = list.size() + ":" + total;
            // read returns the first line of the marker or null when it is missing, so a missing
            // marker never matches.
            if (marker.equals(read(new File(game, ".unpacked")))) launch();
            else unpackAssets(am, list, total, marker);
            return;
        }
        // No bundled game: a game copied in full earlier (its marker written) is reused, else ask.
        if (new File(game, XBE).isFile() && new File(game, ".unpacked").isFile()) launch();
        else askForFolder();
    }

    private void buildUi() {
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFF15110F);
        // 32 dp converted to pixels, e.g. 64 px at density 2.0.
        int pad = Math.round(32 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        status = new TextView(this);
        status.setTextColor(0xFFEEEEEE);
        status.setTextSize(18);
        status.setGravity(Gravity.CENTER);
        box.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in thousandths, matching the 1000 * done / all scaling in showProgress.
        bar.setMax(1000);
        bar.setVisibility(View.GONE);
        box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        choose = new Button(this);
        choose.setText("Select the game folder");
        choose.setVisibility(View.GONE);
        choose.setOnClickListener(v -> openPicker());
        box.addView(choose, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        chooseZip = new Button(this);
        chooseZip.setText("Select the game zip");
        chooseZip.setVisibility(View.GONE);
        chooseZip.setOnClickListener(v -> openZipPicker());
        box.addView(chooseZip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(box);
    }

    /**
     * Also the landing point after a cancelled pick or a failed step, so both buttons reappear.
     */
    private void askForFolder() {
        bar.setVisibility(View.GONE);
        choose.setVisibility(View.VISIBLE);
        chooseZip.setVisibility(View.VISIBLE);
        status.setText("Select ratatouille-game.zip, or the folder with the game's files "
                + "(the one that holds default.xbe, from your extracted disc image).\n"
                + "They are copied into the app once.");
    }

    private void openPicker() {
        // The returned tree Uri is read in copyTree through DocumentsContract.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
    }

    /// Throttled (~10 Hz) + forced on the last byte.
    private void showProgress(String what, long done, long all, boolean force) {
        long now = System.nanoTime();
        // Unforced calls within 100 ms of the last posted one are dropped; callers force the
        // update on the last byte so the bar ends full.
        if (!force && now - lastUi < 100 * 1_000_000L) return;
        lastUi = now;
        runOnUiThread(() -> {
            bar.setVisibility(View.VISIBLE);
            // Math.max keeps an unknown total of 0 from dividing by zero; e.g. 250 MB done of 1000
            // MB sets 250 of 1000.
            bar.setProgress((int) (1000 * done / Math.max(all, 1)));
            // Shifting by 20 turns bytes into whole MiB, e.g. 1,572,864 bytes shows as 1.
            status.setText(what + "\n" + (done >> 20) + " / " + (all >> 20) + " MB");
        });
    }

    /**
     * Called from worker threads, so the view changes are posted; showing both buttons lets the
     * user try another pick.
     */
    private void fail(String message) {
        runOnUiThread(() -> {
            status.setText(message);
            bar.setVisibility(View.GONE);
            choose.setVisibility(View.VISIBLE);
            chooseZip.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Runs the copy on a worker thread; onCreate has already shown the first status line.
     */
    private void unpackAssets(AssetManager am, List<String> list, long total, String marker) {
        status.setText("Unpacking the game (first start only)");
        new Thread(() -> {
            try {
                requireSpace(total);
                // Removed before the copy so a copy that stops halfway leaves no marker and the
                // next start unpacks again.
                new File(game, ".unpacked").delete();
                byte[] b = new byte[1 << 20];
                long done = 0;
                for (String p : list) {
                    File f = new File(game, p);
                    f.getParentFile().mkdirs();
                    // Bundled files sit under the "game/" asset folder with the same relative path
                    // as the manifest line.
                    try (InputStream in = am.open("game/" + p, AssetManager.ACCESS_STREAMING);
                         FileOutputStream out = new FileOutputStream(f)) {
                        int n;
                        while ((n = in.read(b)) > 0) {
                            out.write(b, 0, n);
                            done += n;
                            // done == total forces the last update; if the listed sizes do not
                            // match the real bytes, the final forced update is skipped.
                            showProgress("Unpacking the game (first start only)", done, total, done == total);
                        }
                    }
                }
                // Written only after every file, so a present marker means the copy finished.
                try (FileOutputStream out = new FileOutputStream(new File(game, ".unpacked"))) {
                    out.write(marker.getBytes(StandardCharsets.UTF_8));
                }
                // launch changes activities and views, so it runs on the UI thread.
                runOnUiThread(this::launch);
            } catch (IOException e) {
                fail("Could not unpack the game: " + e.getMessage());
            }
        }, "unpack").start();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK_FOLDER && req != PICK_ZIP) return;
        // A cancelled picker or empty result brings the buttons back instead of leaving a blank
        // screen.
        if (res != RESULT_OK || data == null || data.getData() == null) {
            askForFolder();
            return;
        }
        // Both branches hide the buttons first so no second pick can start while a worker thread
        // is copying.
        if (req == PICK_ZIP) {
            Uri zip = data.getData();
            choose.setVisibility(View.GONE);
            chooseZip.setVisibility(View.GONE);
            status.setText("Opening the zip...");
            new Thread(() -> unzip(zip), "unzip").start();
            return;
        }
        Uri tree = data.getData();
        choose.setVisibility(View.GONE);
        chooseZip.setVisibility(View.GONE);
        status.setText("Looking at the folder...");
        new Thread(() -> copyTree(tree), "copy").start();
    }

    private void copyTree(Uri tree) {
        try {
            ContentResolver cr = getContentResolver();
            List<Entry> all = new ArrayList<>();
            // Collects every file under the picked folder with its path relative to it, e.g.
            // "Game/data/a.bin".
            list(cr, tree, DocumentsContract.getTreeDocumentId(tree), "", all);
            // Pick the shallowest default.xbe, then strip ITS directory.
            String prefix = null;
            for (Entry e : all) {
                String p = e.path.toLowerCase();
                // The match ignores case; the cut below uses XBE's length, which is the same for
                // any casing.
                if (p.equals(XBE) || p.endsWith("/" + XBE)) {
                    String d = e.path.substring(0, e.path.length() - XBE.length());
                    // The shortest directory wins, e.g. "Game/" over "Game/backup/"; a default.xbe
                    // at the top gives "", which keeps every file.
                    if (prefix == null || d.length() < prefix.length()) prefix = d;
                }
            }
            if (prefix == null) {
                fail("There is no default.xbe in that folder (or the ones inside it).\n"
                        + "Select the folder with the game's files.");
                return;
            }
            List<Entry> kept = new ArrayList<>();
            long total = 0;
            for (Entry e : all) {
                // Files outside the chosen directory are dropped, and kept paths lose the prefix,
                // e.g. "Game/data/a.bin" becomes "data/a.bin".
                if (!e.path.startsWith(prefix)) continue;
                kept.add(new Entry(e.path.substring(prefix.length()), e.docId, e.size));
                total += e.size;
            }
            requireSpace(total);
            // As for the bundled game, the marker is removed before and written after the copy.
            new File(game, ".unpacked").delete();
            byte[] b = new byte[1 << 20];
            long done = 0;
            for (Entry e : kept) {
                File dst = new File(game, e.path);
                dst.getParentFile().mkdirs();
                // Each file is opened by its document id under the granted tree, not by its
                // display path.
                try (InputStream in = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, e.docId));
                     FileOutputStream out = new FileOutputStream(dst)) {
                    // openInputStream may return null, which is turned into an IOException so the
                    // catch below shows it.
                    if (in == null) throw new IOException("cannot read " + e.path);
                    int n;
                    while ((n = in.read(b)) > 0) {
                        out.write(b, 0, n);
                        done += n;
                        showProgress("Copying the game (first start only)", done, total, done == total);
                    }
                }
            }
            try (FileOutputStream out = new FileOutputStream(new File(game, ".unpacked"))) {
                // This marker text is never compared; onCreate only checks that the file and
                // default.xbe exist when nothing is bundled.
                out.write("folder".getBytes(StandardCharsets.UTF_8));
            }
            runOnUiThread(this::launch);
        } catch (IOException | RuntimeException e) {
            fail("Could not copy the game: " + e.getMessage());
        }
    }

    /// Two-pass walk: subfolders are listed only after the children cursor is closed.
    private void list(ContentResolver cr, Uri tree, String docId, String prefix, List<Entry> out)
            throws IOException {
        // Stops the walk on a folder with too many files.
        if (out.size() > 50000) throw new IOException("that folder has too many files, pick the game's own folder");
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        String[] cols = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
        };
        List<String[]> dirs = new ArrayList<>();
        try (Cursor c = cr.query(children, cols, null, null, null)) {
            // A null cursor means the folder could not be queried.
            if (c == null) throw new IOException("cannot read the folder");
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    // Subfolders are kept with their own path prefix ending in "/" so children
                    // join it directly, e.g. "Game/" + "data/".
                    dirs.add(new String[]{id, prefix + name + "/"});
                } else {
                    // A missing size counts as 0, which only affects the space check and progress,
                    // not the copy.
                    out.add(new Entry(prefix + name, id, c.isNull(3) ? 0 : c.getLong(3)));
                }
            }
        }
        for (String[] d : dirs) list(cr, tree, d[0], d[1], out);
    }

    /** Checks the free space (plus 64 MB) before copying instead of failing mid-stream. */
    private void requireSpace(long bytes) throws IOException {
        // Creates the folder first so its usable space can be measured.
        game.mkdirs();
        // Needs the payload plus a 64 MiB margin, e.g. 900 MiB of files needs 964 MiB free.
        if (game.getUsableSpace() < bytes + (64 << 20))
            throw new IOException("not enough free space: the game needs " + (bytes >> 20) + " MB");
    }

    /**
     * Returns null for a missing or unreadable file as well as an empty one, so callers treat all
     * three as no marker.
     */
    private static String read(File f) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            return r.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    private void launch() {
        // Asked once: when Russian voices are available and no language was chosen yet.
        if (Languages.chosen(this) == null && Languages.available(this, Languages.RUSSIAN)) {
            askForLanguage();
            return;
        }
        startActivity(new Intent(this, GameActivity.class));
        // finish removes setup from the back stack, so back from the game does not return here.
        finish();
    }

    /** One-time voice-language choice; the menus and subtitles stay English either way. */
    private void askForLanguage() {
        bar.setVisibility(View.GONE);
        choose.setVisibility(View.GONE);
        chooseZip.setVisibility(View.GONE);
        status.setText("Voices and cutscenes\n\nThe menus and subtitles stay English either way.\n"
                + "You can change this later in the settings.");
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        Button en = new Button(this);
        en.setText("English");
        Button ru = new Button(this);
        ru.setText("Русский (Russian)");
        // Each button stores its choice and then calls launch again.
        en.setOnClickListener(v -> {
            Languages.choose(this, Languages.ENGLISH);
            launch();
        });
        ru.setOnClickListener(v -> {
            Languages.choose(this, Languages.RUSSIAN);
            launch();
        });
        row.addView(en);
        row.addView(ru);
        box.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void openZipPicker() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is allowed, narrowed by EXTRA_MIME_TYPES below, since providers label zips with
        // differing types.
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});
        startActivityForResult(i, PICK_ZIP);
    }

    /**
     * Unpack ratatouille-game.zip into <external files>/game, streaming it with ZipInputStream.
     * A leading `game/` is stripped and entries containing `..` are skipped.
     */
    private void unzip(Uri zip) {
        try {
            ContentResolver cr = getContentResolver();
            long size = 0;
            try (Cursor c = cr.query(zip, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                // The size is optional; without it size stays 0 and the space check covers only
                // the margin.
                if (c != null && c.moveToFirst() && !c.isNull(0)) size = c.getLong(0);
            }
            // Asks for the zip's size plus an eighth, e.g. an 800 MiB zip needs 900 MiB plus the
            // 64 MiB margin.
            requireSpace(size + (size >> 3));
            new File(game, ".unpacked").delete();
            // One-element array so the anonymous stream below can add to a count the enclosing
            // method reads.
            long[] read = {0};
            InputStream raw = cr.openInputStream(zip);
            if (raw == null) throw new IOException("cannot read the zip");
            // Counts the compressed bytes consumed, for the progress bar.
            FilterInputStream counting = new FilterInputStream(
                    new BufferedInputStream(raw, 1 << 20)) {
                @Override public int read() throws IOException {
                    int r = super.read();
                    if (r >= 0) read[0]++;
                    return r;
                }
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    // Only positive counts are added, so the -1 at end of stream does not lower
                    // the total.
                    if (n > 0) read[0] += n;
                    return n;
                }
            };
            byte[] b = new byte[1 << 20];
            boolean xbe = false; // a zip holding the wrong file must fail now, not at first launch
            try (ZipInputStream zis = new ZipInputStream(counting)) {
                ZipEntry e;
                while ((e = zis.getNextEntry()) != null) {
                    // Backslash separators are turned into "/" so entries made on Windows land in
                    // subfolders.
                    String name = e.getName().replace('\\', '/');
                    if (name.startsWith("game/")) name = name.substring(5);
                    // Skips the bare "game/" folder entry, which is empty after stripping, and any
                    // name with "..", which could point outside the game folder.
                    if (name.isEmpty() || name.contains("..")) continue;
                    File f = new File(game, name);
                    if (e.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    // Only a default.xbe at the zip's top level, after the "game/" strip, sets the
                    // flag; one deeper in the zip does not.
                    if (name.equalsIgnoreCase(XBE)) xbe = true;
                    f.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        int n;
                        // ZipInputStream returns -1 at the end of each entry, so this loop copies
                        // just the current one.
                        while ((n = zis.read(b)) > 0) {
                            out.write(b, 0, n);
                            // Progress counts compressed bytes read against the zip's size, not
                            // the bytes written.
                            showProgress("Unpacking the game zip (first start only)",
                                    read[0], size, false);
                        }
                    }
                }
            }
            // Files already written stay, but no marker is written, so the next start asks again.
            if (!xbe) {
                fail("That zip has no default.xbe. Select ratatouille-game.zip, or the game's folder.");
                return;
            }
            try (FileOutputStream out = new FileOutputStream(new File(game, ".unpacked"))) {
                out.write("zip".getBytes(StandardCharsets.UTF_8));
            }
            // Forced full bar, since the throttled updates during the copy may stop short of the
            // end.
            showProgress("Unpacking the game zip (first start only)", size, size, true);
            runOnUiThread(this::launch);
        } catch (IOException | RuntimeException e) {
            fail("Could not unpack the zip: " + e.getMessage());
        }
    }

    /**
     * One file found in the picked tree: its relative path, its document id for opening it, and
     * its reported size in bytes.
     */
    private static final class Entry {
        final String path;
        final String docId;
        final long size;

        Entry(String path, String docId, long size) {
            this.path = path;
            this.docId = docId;
            this.size = size;
        }
    }
}
