/*
 * Exercises the settings dialog in each place that opens it: the drawer's nav_ajustes item, the
 * settings buttons on Home's default screen and on the nav_puntaje screen, and a subject's
 * VistaAsignatura. Valid input must save, show the saved toast and close the dialog. Invalid input
 * must show its own error toast, keep the dialog open and leave the preference file exactly as it
 * was. The general dialogs write the shared preference file named by preference_file_key, while
 * the subject dialog writes that subject's settings row in the database.
 */
package com.priravex.ponderatusnotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialogAjustesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    private static AlertDialog open(Activity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Home home(int navItem) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        if (navItem != 0) {
            home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(navItem));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return home;
    }

    /**
     * idText holds pairs of a view id and the text to type into it; after the fields are filled,
     * the positive button is clicked and the latest toast is compared.
     */
    private void save(AlertDialog d, int toast, Object... idText) {
        for (int i = 0; i < idText.length; i += 2) {
            ((EditText) d.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void reject(AlertDialog d, int toast, Object... idText) {
        // All preferences are captured before the click, so equal maps afterwards prove that the
        // rejected save wrote nothing.
        Map<String, ?> before = sp.getAll();
        save(d, toast, idText);
        assertTrue(d.isShowing());
        assertEquals(before, sp.getAll());
    }

    /**
     * Reads subject 1's settings row as maximum, minimum, pass mark, decimals, exam pass mark and
     * rounding flag; the defaults come out as "7.0 1.0 4.0 1 4.0 1".
     */
    private static String ajustes(DataBaseManager db) {
        Cursor c = db.obtenerAjustes("1");
        c.moveToFirst();
        return c.getDouble(3) + " " + c.getDouble(4) + " " + c.getDouble(5) + " " + c.getInt(6)
                + " " + c.getDouble(7) + " " + c.getInt(9);
    }

    @Test
    public void generalDialogSavesValidSettings() {
        home(R.id.nav_ajustes);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spnDA_Decimales)).setSelection(2);
        ((Spinner) d.findViewById(R.id.spnDA_Incremento)).setSelection(1);
        // The spinner positions are stored as the ints 2 and 1. The exam flag is saved as true
        // although the test never touches it, so it starts out on.
        save(d, R.string.ava_ajustes_guardados, R.id.txtDA_Maxima, "10", R.id.txtDA_Minima, "2", R.id.txtDA_Aprobacion, "6");
        assertFalse(d.isShowing());
        assertEquals("10", sp.getString("notaMaxima", null));
        assertEquals("2", sp.getString("notaMinima", null));
        assertEquals("6", sp.getString("notaAprobacion", null));
        assertEquals(2, sp.getInt("decimales", -1));
        assertEquals(1, sp.getInt("saltoEscala", -1));
        assertTrue(sp.getBoolean("examen", false));
    }

    @Test
    public void generalDialogRejectsBadGradesWithoutSaving() {
        home(R.id.nav_ajustes);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A lone "." gives the decimal-point error, and a maximum of 0.5 falls below the minimum.
        // A pass mark of 8 is above a maximum of 7. The dialog stays open after each rejection, so
        // the same fields are edited again.
        reject(d, R.string.error_punto, R.id.txtDA_Maxima, ".");
        reject(d, R.string.error_menor_mayor, R.id.txtDA_Maxima, "0.5");
        reject(d, R.string.error_bordes, R.id.txtDA_Maxima, "7", R.id.txtDA_Aprobacion, "8");
    }

    @Test
    public void averageDialogChecksExamOnlyWhenOnAndLeavesStep() {
        AlertDialog d = open(home(0), R.id.btnFP_Ajustes);
        // With the exam on, an exam pass mark of 9 lies outside the grade range. Once it is 5, an
        // exam percentage of 101 is refused instead.
        reject(d, R.string.error_bordes_examen, R.id.txtDA_AprobacionExamen, "9");
        reject(d, R.string.error_porcentaje, R.id.txtDA_AprobacionExamen, "5", R.id.txtDA_PorcentajeExamen, "101");
        ((Switch) d.findViewById(R.id.swtDA_HayExamen)).setChecked(false);
        // the stored exam pass 4 is now below the minimum 5
        save(d, R.string.ava_ajustes_guardados, R.id.txtDA_Minima, "5", R.id.txtDA_Aprobacion, "6");
        // With the exam turned off, the exam fields are neither checked nor stored.
        assertFalse(d.isShowing());
        assertEquals("5", sp.getString("notaMinima", null));
        assertFalse(sp.getBoolean("examen", true));
        assertFalse(sp.contains("aprobacionExamen") || sp.contains("porcentajeExamen"));
        // This dialog does not save the scale step at all.
        assertFalse(sp.contains("saltoEscala"));
    }

    @Test
    public void scaleDialogSavesStepButNoExamKeys() {
        // The scale screen's dialog saves the step spinner, here position 2. Its exam fields are
        // ignored, so even an exam pass mark of 99 saves without error.
        AlertDialog d = open(home(R.id.nav_puntaje), R.id.btnFPT_Ajustes);
        ((Spinner) d.findViewById(R.id.spnDA_Incremento)).setSelection(2);
        save(d, R.string.ava_ajustes_guardados, R.id.txtDA_AprobacionExamen, "99");
        assertEquals(2, sp.getInt("saltoEscala", -1));
        assertFalse(sp.contains("examen") || sp.contains("aprobacionExamen") || sp.contains("porcentajeExamen"));
    }

    @Test
    public void subjectDialogStoresSettingsInDatabaseOnlyWhenValid() {
        DataBaseManager db = new DataBaseManager(app);
        db.insertarAsignatura("Mate", null, "2024", "1");
        // The subject is opened with idAsignatura 1; the reject below still reads a settings row
        // holding the defaults.
        Activity v = Robolectric.buildActivity(VistaAsignatura.class, new Intent().putExtra("idAsignatura", 1)).setup().get();
        AlertDialog d = open(v, R.id.btnAVA_Ajustes);
        reject(d, R.string.error_bordes_examen, R.id.txtDA_AprobacionExamen, "9");
        assertEquals("7.0 1.0 4.0 1 4.0 1", ajustes(db));
        ((Spinner) d.findViewById(R.id.spnDA_Decimales)).setSelection(2);
        ((Switch) d.findViewById(R.id.swtDA_Aproximacion)).setChecked(false);
        save(d, R.string.ava_ajustes_guardados, R.id.txtDA_Maxima, "10", R.id.txtDA_Minima, "2",
                R.id.txtDA_Aprobacion, "6", R.id.txtDA_AprobacionExamen, "6");
        assertFalse(d.isShowing());
        // All of the edits land in the row: maximum 10, minimum 2, pass mark 6, 2 decimals, exam
        // pass mark 6, and the rounding flag stored as 0.
        assertEquals("10.0 2.0 6.0 2 6.0 0", ajustes(db));
    }
}
