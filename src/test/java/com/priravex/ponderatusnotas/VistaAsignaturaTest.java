/*
 * Tests the single-subject screen, which opens from an idAsignatura extra and keeps its grades,
 * computed average and per-subject settings through DataBaseManager. setUp inserts one subject,
 * which the tests address as 1 in the intent and as "1" in database queries. The save helper fills
 * grade rows and presses save, and the tests then compare the screen with cursor columns read back
 * from the database. Other tests cover the weighted, simple, credit and final-exam modes, editing
 * and deleting the subject, the help and settings dialogs, the badge in Home's subject list, and
 * sharing a PNG screenshot once storage permission is granted.
 */
package com.priravex.ponderatusnotas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class VistaAsignaturaTest {
    private DataBaseManager db;
    private VistaAsignatura a;

    @Before
    public void setUp() {
        // Uses the test application context, the same one the activity reads from, so rows written
        // here are what the screen loads.
        db = new DataBaseManager(RuntimeEnvironment.getApplication());
        db.insertarAsignatura("Mate", null, "2024", "1");
    }

    private void open() {
        // Each call builds a new activity. Calling it again after a save shows what the screen
        // reloads from the database.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VistaAsignatura.class).putExtra("idAsignatura", 1);
        a = Robolectric.buildActivity(VistaAsignatura.class, i).setup().get();
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
    }

    private static String t(View v) {
        return ((TextView) v).getText().toString();
    }

    private String s(int res) {
        return a.getString(res);
    }

    private void set(View v, String text) {
        ((TextView) v).setText(text);
    }

    // grade/weight pairs, one row each, then save
    private void save(String... g) {
        ViewGroup rows = (ViewGroup) v(R.id.as_dinamico);
        for (int i = 0; i < g.length; i += 2) {
            // Each pair after the first needs a new row first, added by as_agregar.
            if (i > 0) click(R.id.as_agregar);
            // The first pair goes into the container's own two fields and each later pair into the
            // row just added. Three pairs therefore take two as_agregar clicks.
            ViewGroup row = i == 0 ? rows : (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
            set(row.getChildAt(0), g[i]);
            set(row.getChildAt(1), g[i + 1]);
        }
        // Saving both computes the result and writes the subject, grades and settings, and the
        // tests then read all of these back.
        click(R.id.as_guardar);
    }

    private Cursor subject() {
        // These tests read columns 0 name, 1 average, 2 exam grade, 3 exam weight, 4 message and 7
        // total credits from this row.
        return first(db.obtenerAsignatura("1"));
    }

    private static Cursor first(Cursor c) {
        // Fails the test at once if no row exists, so callers never read from an empty cursor.
        assertTrue(c.moveToFirst());
        return c;
    }

    private Dialog positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedWeightedAverageShowsOnReopenAndInSubjectList() {
        open();
        save("5", "50", "6", "50");
        assertEquals("5.5", t(v(R.id.as_finalResult)));
        assertEquals(Color.BLUE, ((TextView) v(R.id.as_finalResult)).getCurrentTextColor());
        assertEquals(s(R.string.asignatura_logrado), t(v(R.id.as_esperanza)));
        Cursor c = subject();
        // The stored average and message match what the screen showed.
        assertEquals("5.5 " + s(R.string.asignatura_logrado), c.getDouble(1) + " " + c.getString(4));
        assertEquals(2, db.obtenerNotas("1").getCount());
        open();
        // Reloaded values come back as doubles, so a typed "5" shows as "5.0".
        assertEquals("5.0 50.0", t(v(R.id.as_nota1)) + " " + t(v(R.id.as_porc1)));
        // Child 2 is the first added row, because children 0 and 1 are the first row's own fields.
        ViewGroup row = (ViewGroup) ((ViewGroup) v(R.id.as_dinamico)).getChildAt(2);
        assertEquals("6.0 50.0", t(row.getChildAt(0)) + " " + t(row.getChildAt(1)));
        assertEquals("5.5", t(v(R.id.as_finalResult)));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Home's subject list reads the same database, so its first item reflects the save above.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_asignaturas));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(R.id.asignaturaLista);
        View item = list.getAdapter().getView(0, null, list);
        TextView badge = item.findViewById(R.id.iconViewAsignatura);
        assertEquals("5.5", t(badge));
        // A passing average gets a badge with this exact green background and a full progress bar.
        assertEquals(Color.parseColor("#00c853"), ((ColorDrawable) badge.getBackground()).getColor());
        assertEquals(s(R.string.asignatura_logrado), t(item.findViewById(R.id.listMensajeAsignatura)));
        assertEquals(100, ((ProgressBar) item.findViewById(R.id.progressBarAsignatura)).getProgress());
    }

    @Test
    public void weightsUnderHundredShowNeededGradeAndTurnExamOff() {
        open();
        // The exam is switched on first, so the later checks show the save switching it off again.
        click(R.id.rdbAVA_ExamenFinal);
        save("5", "50");
        // needed (4 - 2.5) / 0.5 = 3.0; projected 2.5 + 1 * 0.5 = 3.0
        assertEquals(s(R.string.asignatura_min_necesaria) + " 50.0" + s(R.string.asignatura_min_necesaria_cont) + " 3.0",
                t(v(R.id.as_esperanza)));
        assertEquals("3.0", t(v(R.id.as_finalResult)));
        // The projected 3.0 is what is stored as the subject's average.
        assertEquals(3.0, subject().getDouble(1), 0);
        assertFalse(((CompoundButton) v(R.id.rdbAVA_ExamenFinal)).isChecked());
        assertEquals(View.GONE, v(R.id.layAVA_ExamenFinal).getVisibility());
        // Settings column 8 is stored as 0, so the exam stays off the next time the subject opens.
        assertEquals(0, first(db.obtenerAjustes("1")).getInt(8));
    }

    @Test
    public void weightsOverHundredShowErrorAndStoreNothing() {
        open();
        save("5", "60", "6", "50");
        assertEquals(s(R.string.error_por_mayor), ShadowToast.getTextOfLatestToast());
        // A refused save leaves the average column null and stores no grades.
        assertTrue(subject().isNull(1));
        assertEquals(0, db.obtenerNotas("1").getCount());
    }

    @Test
    public void simpleModeStoresMeanWithoutWeights() {
        open();
        // In simple mode weights may be blank, and the second grade is stored with a null weight.
        click(R.id.rdbAVA_Simple);
        save("5", "", "6", "");
        assertEquals("5.5", t(v(R.id.as_finalResult)));
        assertEquals(5.5, subject().getDouble(1), 0);
        Cursor n = db.obtenerNotas("1");
        assertEquals(2, n.getCount());
        n.moveToLast();
        assertTrue(n.isNull(1));
        // Settings column 2 records the mode by name.
        assertEquals("simple", first(db.obtenerAjustes("1")).getString(2));
        // The compartirNota view repeats the shown average.
        assertEquals("5.5", t(v(R.id.compartirNota)));
    }

    @Test
    public void creditsModeWithLargerTotalShowsNeededAverage() {
        open();
        click(R.id.rdbAVA_Creditos);
        set(v(R.id.txtAVA_TotalCreditos), "10");
        save("5", "4", "3", "2");
        // needed (4 * 10 - 26) / 4 = 3.5; projected (26 + 1 * 4) / 10 = 3.0
        assertEquals(s(R.string.creditos_necesitas) + " 3.5 " + s(R.string.creditos_en_los) + " 4.0 "
                + s(R.string.creditos_faltantes), t(v(R.id.as_esperanza)));
        assertEquals("3.0", t(v(R.id.as_finalResult)));
        assertEquals(3.0, subject().getDouble(1), 0);
        // The entered total of 10 credits is stored in column 7.
        assertEquals(10.0, subject().getDouble(7), 0);
        assertEquals("3.0", t(v(R.id.compartirNota)));
        // a lone "." counts as an empty total: the entered credits, (20 + 6) / 6 = 4.33
        set(v(R.id.txtAVA_TotalCreditos), ".");
        click(R.id.as_guardar);
        // The screen replaces the lone "." with the entered credit sum, 4 + 2 = 6, shown as "6.0".
        assertEquals("4.3", t(v(R.id.as_finalResult)));
        assertEquals("6.0", t(v(R.id.txtAVA_TotalCreditos)));
    }

    @Test
    public void finalExamIsFoldedInAndJudgedAgainstExamPassMark() {
        // Seeds settings for subject 1 before opening, so the screen starts with them; the
        // comments below take the exam pass mark from them as 5.
        db.insertarAjustes("1", "ponderado", "7", "1", "4", "1", "5", "0", "1");
        open();
        click(R.id.rdbAVA_ExamenFinal);
        // Turning the exam on shows its grade and weight fields.
        assertEquals(View.VISIBLE, v(R.id.layAVA_ExamenFinal).getVisibility());
        set(v(R.id.as_nota_examen), "3");
        set(v(R.id.as_porc_examen), "30");
        save("5", "100");
        // 5 * 0.7 + 3 * 0.3 = 4.4, under the exam pass mark 5
        assertEquals("4.4", t(v(R.id.as_finalResult)));
        assertEquals(s(R.string.asignatura_nologrado), t(v(R.id.as_esperanza)));
        Cursor c = subject();
        // Columns 1 to 3 hold the average with the exam folded in, the exam grade and the exam
        // weight.
        assertEquals("4.4 3.0 30.0", c.getDouble(1) + " " + c.getDouble(2) + " " + c.getDouble(3));

        click(R.id.rdbAVA_Simple);
        set(v(R.id.as_nota1), "5.4");
        // In simple mode the single row's weight is ignored, and the exam is still folded in with
        // its 30.
        click(R.id.as_guardar);
        // 5.4 * 0.7 + 3 * 0.3 = 4.68 -> 4.7
        assertEquals("4.7", t(v(R.id.as_finalResult)));
        assertEquals(s(R.string.asignatura_nologrado), subject().getString(4));

        // credits mode with full credits: the same 4.7 against the exam pass mark 5
        click(R.id.rdbAVA_Creditos);
        // Credit mode with no total entered uses the entered credits as the total, so the result
        // is the same 4.7.
        click(R.id.as_guardar);
        assertEquals("4.7", t(v(R.id.as_finalResult)));
        assertEquals(s(R.string.asignatura_nologrado), subject().getString(4));

        // a lone "." as the exam grade is refused and the average is kept without the exam
        click(R.id.rdbAVA_Ponderado);
        set(v(R.id.as_nota_examen), ".");
        click(R.id.as_guardar);
        assertEquals(s(R.string.asignatura_error_campos_examen), ShadowToast.getTextOfLatestToast());
        // With the exam refused, the shown result is the plain row average, 5.4.
        assertEquals("5.4", t(v(R.id.as_finalResult)));
    }

    @Test
    public void badGradesGiveToastOrSettingsDialog() {
        open();
        save("5", "");
        // A grade with a blank weight gives error_campos.
        assertEquals(s(R.string.error_campos), ShadowToast.getTextOfLatestToast());
        save("8", "100");
        // An out-of-range grade saves no grades and opens an alert whose positive button leads to
        // the settings dialog.
        assertEquals(0, db.obtenerNotas("1").getCount());
        assertSettings(positive());
    }

    @Test
    public void removeDropsOnlyTheLastRow() {
        open();
        click(R.id.as_quitar);
        ViewGroup rows = (ViewGroup) v(R.id.as_dinamico);
        // The screen starts with one added row, so one removal leaves only the first row's two
        // fields.
        assertEquals(2, rows.getChildCount());
        save("4", "50", "6", "50", "7", "10");
        // The weights add up to 50 + 50 + 10 = 110, so the save is refused.
        assertEquals(s(R.string.error_por_mayor), ShadowToast.getTextOfLatestToast());
        click(R.id.as_quitar);
        assertEquals(3, rows.getChildCount());
        // Without the last row, 4 and 6 at 50 each give 5.0, and exactly those two grades are
        // stored.
        click(R.id.as_guardar);
        assertEquals("5.0", t(v(R.id.as_finalResult)));
        assertEquals(2, db.obtenerNotas("1").getCount());
    }

    @Test
    public void editRenamesSubjectAndRejectsEmptyName() {
        open();
        menu(R.id.action_modificar);
        Dialog d = ShadowDialog.getLatestDialog();
        set(d.findViewById(R.id.in_as_nombre), "Fisica");
        d.findViewById(R.id.asignatura_insertar).performClick();
        // A rename updates both the toolbar title and column 0, and closes the dialog.
        assertEquals("Fisica", a.getSupportActionBar().getTitle());
        assertEquals("Fisica", subject().getString(0));
        assertFalse(d.isShowing());
        menu(R.id.action_modificar);
        set(d.findViewById(R.id.in_as_nombre), "");
        d.findViewById(R.id.asignatura_insertar).performClick();
        // An empty name is refused with a toast, and the stored name stays "Fisica".
        assertEquals(s(R.string.asignatura_error_titulo_vacio), ShadowToast.getTextOfLatestToast());
        assertEquals("Fisica", subject().getString(0));
    }

    @Test
    public void deleteRemovesSubjectGradesAndSettings() {
        open();
        save("5", "100");
        menu(R.id.action_eliminar);
        // Confirms the delete dialog. Subject, grades and settings are all removed and the
        // activity finishes.
        positive();
        assertEquals(0, db.obtenerAsignatura("1").getCount());
        assertEquals(0, db.obtenerNotas("1").getCount());
        assertEquals(0, db.obtenerAjustes("1").getCount());
        assertTrue(a.isFinishing());
    }

    @Test
    public void helpAndSettingsItemsOpenDialogs() {
        open();
        menu(R.id.action_help3);
        assertEquals(s(R.string.asignatura_ayuda), t(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        menu(R.id.action_settings3);
        assertSettings(ShadowDialog.getLatestDialog());
    }

    private static void assertSettings(Dialog d) {
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.txtDA_Maxima));
    }

    @Test
    public void shareNeedsGradesAndPermissionThenSendsPng() throws Exception {
        open();
        menu(R.id.action_share);
        // Sharing with no saved grades only shows a toast.
        assertEquals(s(R.string.compartir_error_vacio), ShadowToast.getTextOfLatestToast());
        save("5", "100");
        menu(R.id.action_share);
        // Without the permission, sharing asks for it with request code 1. Robolectric records
        // that request as a started activity with ACTION_REQUEST_PERMISSIONS.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm);
        // The result is delivered by hand after granting, and the share goes ahead at once.
        a.onRequestPermissionsResult(1, new String[]{perm}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSharedPng();
        // Once the permission is held, sharing goes straight to the chooser.
        menu(R.id.action_share);
        assertSharedPng();
    }

    private void assertSharedPng() throws Exception {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream extra is the content URI of the
        // screenshot.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.calculatupromedio.provider", uri.getScheme() + "://" + uri.getAuthority());
        // The file is looked up under external storage in PonderaTusNotas/Screenshots, by the
        // URI's last path segment.
        File png = new File(Environment.getExternalStorageDirectory(), "PonderaTusNotas/Screenshots/" + uri.getLastPathSegment());
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(png)) {
            in.read(head);
        }
        // The first 8 bytes must equal the PNG file signature, which shows a real PNG was written.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
    }
}
