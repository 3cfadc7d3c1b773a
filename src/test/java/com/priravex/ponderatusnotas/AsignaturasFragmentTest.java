/*
 * Drives the subject list shown inside Home under Robolectric. Each test seeds subjects, notes and
 * settings through DataBaseManager, opens the list through the drawer's nav_asignaturas item, and
 * then works the list rows, the long-press action bar, the toolbar menu and the dialogs. It checks
 * rows, toasts and database state. The helpers idle the main looper after every UI action, so that
 * posted work such as list refreshes has run before anything is asserted. Export and import go
 * through the backup file under external storage, and setUp grants the write permission they need.
 */
package com.priravex.ponderatusnotas;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AsignaturasFragmentTest {
    /**
     * Used to seed rows directly; the tests pass "1" for the first subject they insert, so they
     * rely on ids starting at 1 in each test.
     */
    private DataBaseManager db;

    @Before
    public void setUp() {
        db = new DataBaseManager(RuntimeEnvironment.getApplication());
        // Granted up front so that export and import do not stop at a runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File backup() {
        // The file that export writes and that automatic import reads back.
        return new File(Environment.getExternalStorageDirectory(), "PonderaTusNotas/backups/ptn.backup");
    }

    private static void idle() {
        // Runs every message already queued on the main looper; without it, work the app posts,
        // such as adapter updates and dialog setup, would not yet be visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Home open() {
        // After setup() leaves Home resumed, the subject list is chosen by calling the drawer
        // listener directly with its menu item, as a tap on the drawer would.
        Home h = Robolectric.buildActivity(Home.class).setup().get();
        h.onNavigationItemSelected(((NavigationView) h.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_asignaturas));
        idle();
        return h;
    }

    private static View row(Home h, int i) {
        ListView lv = h.findViewById(R.id.asignaturaLista);
        // Builds the row from the adapter with no view to recycle, so each call inflates a fresh
        // row, and rows that are not laid out on screen can still be checked.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int colour(View row) {
        // The badge's background is expected to be a plain ColorDrawable; any other drawable makes
        // the cast throw.
        return ((ColorDrawable) row.findViewById(R.id.iconViewAsignatura).getBackground()).getColor();
    }

    /**
     * Long-pressing row 0 opens the contextual action bar, and the action item with the given id
     * is then clicked; the dialog that the action shows is returned.
     */
    private static Dialog act(Home h, int item) {
        idle();
        ListView lv = h.findViewById(R.id.asignaturaLista);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        idle();
        h.findViewById(item).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void delete(Home h) {
        ((AlertDialog) act(h, R.id.action_delete_listview_asignatura)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Import first asks how to proceed: the positive button leads to the file picker in pick, and
     * the negative button imports automatically from backup(), as the export test shows.
     */
    private static void importFrom(Home h, int button) {
        shadowOf(h).clickMenuItem(R.id.action_as_importar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void pick(Home h, File f) {
        importFrom(h, DialogInterface.BUTTON_POSITIVE);
        // The picker is started as a chooser, so the GET_CONTENT intent sits in EXTRA_INTENT. The
        // result is delivered against the chooser intent, because that is the intent that was
        // started for a result.
        Intent chooser = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(h).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    /**
     * The first save has a name and a year but no period. It must give the empty-field toast and
     * leave the dialog open. Once the period is filled in, the dialog closes and the row shows the
     * badge letter "Q", the capitalised first letter of "química", on blue, with the message for a
     * subject without notes.
     */
    @Test
    public void addFormNeedsEveryFieldAndListsSubjectWithLetterBadge() {
        Home h = open();
        shadowOf(h).clickMenuItem(R.id.action_add);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.in_as_nombre)).setText("química");
        ((EditText) d.findViewById(R.id.in_as_ano)).setText("2024");
        d.findViewById(R.id.asignatura_insertar).performClick();
        assertEquals(h.getString(R.string.asignatura_error_titulo_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.in_as_periodo)).setText("1");
        d.findViewById(R.id.asignatura_insertar).performClick();
        assertFalse(d.isShowing());
        View r = row(h, 0);
        assertEquals("química", text(r, R.id.listTituloAsignatura));
        assertEquals("Q", text(r, R.id.iconViewAsignatura));
        assertEquals(0xff1976d2, colour(r));
        assertEquals(h.getString(R.string.asignaturas_sin_notas), text(r, R.id.listMensajeAsignatura));
    }

    @Test
    public void listShowsNewestPeriodAndSpinnerSwitchesPeriod() {
        // The subjects fall into two periods of 2021 and one of 2020. Only the newest, 2/2021, is
        // listed, so Mate is the only row. The spinner lists period/year newest first, which puts
        // 1/2020 at position 2.
        db.insertarAsignatura("Fisica", null, "2020", "1");
        db.insertarAsignatura("Mate", null, "2021", "2");
        db.insertarAsignatura("Arte", null, "2021", "1");
        Home h = open();
        assertEquals(1, ((ListView) h.findViewById(R.id.asignaturaLista)).getCount());
        assertEquals("Mate", text(row(h, 0), R.id.listTituloAsignatura));
        Spinner s = (Spinner) ((Toolbar) h.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_spinner_ano).getActionView();
        assertEquals("1/2020", s.getItemAtPosition(2));
        s.setSelection(2);
        idle();
        assertEquals("Fisica", text(row(h, 0), R.id.listTituloAsignatura));
    }

    @Test
    public void longPressEditsNameAndDeletesSubjectWithNotesAndSettings() {
        db.insertarAsignatura("Fisica", null, "2020", "1");
        // A note on subject 1 with grade 5 and weight 30, so deleting the subject must also remove
        // its notes.
        db.insertarNota("1", "5", "30");
        Home h = open();
        Dialog d = act(h, R.id.action_edit_listview_asignatura);
        ((EditText) d.findViewById(R.id.in_as_nombre)).setText("Fisica II");
        d.findViewById(R.id.asignatura_insertar).performClick();
        assertEquals("Fisica II", text(row(h, 0), R.id.listTituloAsignatura));
        delete(h);
        // With no subjects left the list is hidden. The three queries show that the subject, its
        // notes and its settings row for id 1 are all gone.
        assertEquals(View.GONE, h.findViewById(R.id.asignaturaLista).getVisibility());
        assertFalse(db.obtenerAsignatura("1").moveToFirst());
        assertFalse(db.obtenerNotas("1").moveToFirst());
        assertFalse(db.obtenerAjustes("1").moveToFirst());
    }

    @Test
    public void tapOpensSubjectAndHelpShowsDialog() {
        db.insertarAsignatura("Fisica", null, "2020", "1");
        Home h = open();
        ListView lv = h.findViewById(R.id.asignaturaLista);
        // performItemClick calls the item click listener; the intent it starts carries the subject
        // id as an int extra, here 1.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(VistaAsignatura.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("idAsignatura", -1));
        shadowOf(h).clickMenuItem(R.id.action_help4);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(h.getString(R.string.lista_asignatura_ayuda), text(d.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void exportThenAutomaticImportRestoresDeletedSubjectOnEmptyList() {
        db.insertarAsignatura("Fisica", null, "2020", "1");
        Home h = open();
        shadowOf(h).clickMenuItem(R.id.action_as_exportar);
        assertEquals(h.getString(R.string.database_exito_exportacion), ShadowToast.getTextOfLatestToast());
        assertTrue(backup().isFile());
        delete(h);
        h = open();
        assertEquals(View.VISIBLE, h.findViewById(R.id.asignatura_agrega_mas).getVisibility());
        importFrom(h, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(h.getString(R.string.database_exito_importacion), ShadowToast.getTextOfLatestToast());
        assertEquals("Fisica", text(row(h, 0), R.id.listTituloAsignatura));
        assertTrue(backup().isFile());
    }

    @Test
    public void manualImportOnEmptyListTakesOnlyFileNamedPtnBackup() throws Exception {
        db.insertarAsignatura("Fisica", null, "2020", "1");
        Home h = open();
        shadowOf(h).clickMenuItem(R.id.action_as_exportar);
        File ptn = new File(h.getCacheDir(), "ptn.backup");
        File other = new File(h.getCacheDir(), "other.backup");
        Files.copy(backup().toPath(), other.toPath());
        Files.move(backup().toPath(), ptn.toPath());
        delete(h);
        h = open();
        pick(h, other);
        assertEquals(h.getString(R.string.database_error_nombres), ShadowToast.getTextOfLatestToast());
        assertFalse(db.obtenerAsignatura("1").moveToFirst());
        pick(h, ptn);
        assertEquals(h.getString(R.string.database_exito_importacion), ShadowToast.getTextOfLatestToast());
        assertEquals("Fisica", text(row(h, 0), R.id.listTituloAsignatura));
    }

    @Test
    public void badgeColourFollowsAverageMessageAndExamPassMark() {
        // Each row gives a name, an average and a message; modificarPromedio also sets 80, which
        // row 0's progress bar later shows as its maximum. B carries the not-achieved message and
        // C another message at the same 3.0 average, and the two are expected in different shades
        // of red.
        String[][] rows = {{"A", "5.5", "Bien"}, {"B", "3.0", RuntimeEnvironment.getApplication().getString(R.string.asignatura_nologrado)}, {"C", "3.0", "Casi"}, {"D", "4.5", "Bien"}};
        for (int i = 0; i < rows.length; i++) {
            db.insertarAsignatura(rows[i][0], null, "2020", "1");
            db.modificarPromedio(String.valueOf(i + 1), rows[i][1], rows[i][2], "80");
        }
        db.insertarNota("1", "6", "30");
        db.insertarNota("1", "5", "25");
        // Subject 4 gets its own settings row. With it, D's 4.5 average is expected in red and its
        // title gains " (E)", while A's 5.5 under the defaults is green.
        db.insertarAjustes("4", "ponderado", "7", "1", "4", "1", "5", "1", "1");
        Home h = open();
        int[] expected = {0xff00c853, 0xffe53935, 0xffe96966, 0xffe53935};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], expected[i], colour(row(h, i)));
        }
        // A subject that has an average shows that number in its badge instead of the initial
        // letter.
        assertEquals("5.5", text(row(h, 0), R.id.iconViewAsignatura));
        assertEquals("D (E)", text(row(h, 3), R.id.listTituloAsignatura));
        ProgressBar p = row(h, 0).findViewById(R.id.progressBarAsignatura);
        assertEquals(80, p.getMax());
        // Progress is the sum of subject 1's note weights, 30 + 25 = 55, out of the 80 set above.
        assertEquals(55, p.getProgress());
    }
}
