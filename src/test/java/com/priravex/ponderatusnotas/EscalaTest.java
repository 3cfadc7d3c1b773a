/*
 * Checks the score-to-grade table that Escala builds. start writes the step, decimals and rounding
 * preferences and launches Escala with a total score, a 60% pass requirement and a base score.
 * Scores below the pivot, (total minus base) times 60%, go to the red table, and those from the
 * pivot up go to the blue one. The expected grades come from 3 * score / pivot + 1 below the
 * pivot, for example 18 giving 2.5, and rise linearly to 4.0 at the pivot and 7.0 at the total.
 * The last two tests cover the PDF export and the storage permission it first requests.
 */
package com.priravex.ponderatusnotas;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class EscalaTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Escala start(int salto, int decimales, boolean aprox, double total, double base) {
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putInt("saltoEscala", salto).putInt("decimales", decimales).putBoolean("aproximacion", aprox).commit();
        Intent intent = new Intent().putExtra("Punt_total", total).putExtra("Por_exig", 60.0).putExtra("punt_base", base);
        return Robolectric.buildActivity(Escala.class, intent).setup().get();
    }

    private static TextView cell(Escala a, int table, int row, int col) {
        TableLayout t = a.findViewById(table);
        // A negative row counts back from the end, so -1 is the table's last row; row 0 of each
        // table is its header.
        return (TextView) ((TableRow) t.getChildAt(row < 0 ? t.getChildCount() + row : row)).getChildAt(col);
    }

    @Test
    public void scaleSplitsAtPivotIntoRedAndBlueTables() {
        Escala a = start(0, 1, true, 60, 0);
        // pivot 60 * 60% = 36: red rows 0..35, blue rows 36..60, each table plus a header row
        assertEquals(37, ((TableLayout) a.findViewById(R.id.datosrojos)).getChildCount());
        // Step setting 0 gives whole scores: 36 red rows for 0..35 and 25 blue rows for 36..60,
        // each count plus one header row.
        assertEquals(26, ((TableLayout) a.findViewById(R.id.datosazules)).getChildCount());
        assertEquals(" 0.0 ", cell(a, R.id.datosrojos, 1, 0).getText().toString());
        assertEquals(" 1.0 ", cell(a, R.id.datosrojos, 1, 1).getText().toString());
        assertEquals(Color.RED, cell(a, R.id.datosrojos, 1, 1).getCurrentTextColor());
        assertEquals(" 36.0 ", cell(a, R.id.datosazules, 1, 0).getText().toString());
        assertEquals(" 4.0 ", cell(a, R.id.datosazules, 1, 1).getText().toString());
        assertEquals(Color.BLUE, cell(a, R.id.datosazules, 1, 1).getCurrentTextColor());
        assertEquals(" 60.0 ", cell(a, R.id.datosazules, -1, 0).getText().toString());
        assertEquals(" 7.0 ", cell(a, R.id.datosazules, -1, 1).getText().toString());
    }

    @Test
    public void stepDecimalsAndTruncationFollowSettings() {
        Escala a = start(1, 2, false, 60, 0);
        // Step setting 1 halves the step, giving 72 red scores (0, 0.5 … 35.5) plus the header;
        // row 71 is therefore (71 - 1) * 0.5 = 35.0.
        assertEquals(73, ((TableLayout) a.findViewById(R.id.datosrojos)).getChildCount());
        // 3 * 35 / 36 + 1 = 3.9166: truncated to 3.91 (rounding would give 3.92)
        assertEquals(" 35.0 ", cell(a, R.id.datosrojos, 71, 0).getText().toString());
        assertEquals(" 3.91 ", cell(a, R.id.datosrojos, 71, 1).getText().toString());
    }

    @Test
    public void redScoreRoundedToPassMarkIsBlue() {
        // Step setting 2 gives quarter steps, so the last red score is 35.75.
        Escala a = start(2, 1, true, 60, 0);
        // 3 * 35.75 / 36 + 1 = 3.979, rounded to 4.0
        assertEquals(" 35.75 ", cell(a, R.id.datosrojos, -1, 0).getText().toString());
        assertEquals(" 4.0 ", cell(a, R.id.datosrojos, -1, 1).getText().toString());
        // Once rounded, the grade reaches the 4.0 pass mark, so the text colour follows the
        // displayed grade rather than the table the row sits in.
        assertEquals(Color.BLUE, cell(a, R.id.datosrojos, -1, 1).getCurrentTextColor());
    }

    @Test
    public void baseShiftsScores() {
        // With base 10 and total 70, the table starts at 10 with grade 1.0, and the pivot is taken
        // over the 60-point span above the base.
        Escala a = start(0, 1, true, 70, 10);
        assertEquals(" 10.0 ", cell(a, R.id.datosrojos, 1, 0).getText().toString());
        assertEquals(" 1.0 ", cell(a, R.id.datosrojos, 1, 1).getText().toString());
        // pivot (70 - 10) * 60% = 36, shown as 10 + 36
        assertEquals(" 46.0 ", cell(a, R.id.datosazules, 1, 0).getText().toString());
        assertEquals(" 70.0 ", cell(a, R.id.datosazules, -1, 0).getText().toString());
    }

    @Test
    public void pdfMenuRequestsStoragePermissionBeforeDialog() {
        Escala a = start(0, 1, true, 60, 0);
        shadowOf(a).clickMenuItem(R.id.action_pdf);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Request code 1 is the one that onRequestPermissionsResult is called back with below. No
        // dialog exists until the permission is granted, and granting it opens the name dialog.
        assertEquals(1, req.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, req.requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());
        a.onRequestPermissionsResult(1, req.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pdfExportWritesScaleToPreviewedPath() throws Exception {
        // With the permission already granted, the menu item goes straight to the name dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Escala a = start(0, 1, true, 60, 0);
        shadowOf(a).clickMenuItem(R.id.action_pdf);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.nombrePDF)).setText("mi escala");
        String path = "/PonderaTusNotas/escalas/mi_escala.pdf";
        // The path preview replaces the space in "mi escala" with an underscore and adds .pdf
        // under PonderaTusNotas/escalas in external storage.
        assertTrue(((TextView) d.findViewById(R.id.rutaPDF)).getText().toString().endsWith(path));
        d.findViewById(R.id.buttonNombrePDF).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pdf_exito), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        // pdfbox-android needs its resource loader initialised with a Context before it can load
        // or parse text.
        PDFBoxResourceLoader.init(app);
        try (PDDocument doc = PDDocument.load(new File(Environment.getExternalStorageDirectory() + path))) {
            String text = new PDFTextStripper().getText(doc);
            // The extracted text must hold the title, the column header and the sample rows: 18
            // maps to 2.5 (3 * 18 / 36 + 1), and the total of 60 maps to 7.0.
            for (String s : new String[]{app.getString(R.string.escala_titulo), "Puntaje Nota", "18.0 2.5", "60.0 7.0"}) {
                assertTrue(s, text.contains(s));
            }
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            for (PDPage page : doc.getPages()) {
                try (InputStream in = page.getContents()) {
                    ops.write(in.readAllBytes());
                }
            }
            // In PDF content streams, "r g b rg" sets the fill colour, so "1 0 0 rg" and "0 0 1
            // rg" show that the page uses both red and blue text as in the tables.
            assertTrue(ops.toString().contains("1 0 0 rg"));
            assertTrue(ops.toString().contains("0 0 1 rg"));
        }
    }
}
