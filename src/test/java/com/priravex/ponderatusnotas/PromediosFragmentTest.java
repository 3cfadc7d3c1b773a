/*
 * Exercises the averages screen that Home shows at start. Each test types grade and weight pairs
 * into its rows, presses calculate, and reads the result view's visibility, text and colour. The
 * cases cover weighted, simple and credit modes, weights under and over 100, the final-exam offer,
 * empty and out-of-range grades, adding and removing rows, and the help and settings dialogs. The
 * comments next to the calls work out the expected numbers.
 */
package com.priravex.ponderatusnotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromediosFragmentTest {
    private Home home;

    @Before
    public void setUp() {
        // A new activity for every test, so rows added or mode switches made by one test do not
        // carry into another.
        home = Robolectric.buildActivity(Home.class).setup().get();
        // Lets the start-up fragment transaction finish so the fragment's views can be found.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        // Clicks can post work, such as showing a dialog or a toast, so the looper is idled before
        // the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Fills rows as grade, weight pairs (row 0 is nota1/porc1), adding rows as needed. */
    private TextView calc(String... v) {
        // The container holds the first row's two fields directly, and each added row is one more
        // child. So n pairs need n + 1 children: three pairs need the two first-row fields plus
        // two added rows, which is four children.
        ViewGroup din = home.findViewById(R.id.dinamico);
        while (din.getChildCount() < v.length / 2 + 1) click(R.id.agregar);
        for (int k = 0; k < v.length / 2; k++) {
            // Pair 0 is written into the container's own children 0 and 1. Pair 1 goes to child 2,
            // the first added row, and so on.
            ViewGroup row = k == 0 ? din : (ViewGroup) din.getChildAt(k + 1);
            ((EditText) row.getChildAt(0)).setText(v[2 * k]);
            ((EditText) row.getChildAt(1)).setText(v[2 * k + 1]);
        }
        // The result view is returned even when the calculation fails, so callers can also check
        // that it stayed hidden.
        click(R.id.calcular);
        return home.findViewById(R.id.finalResult);
    }

    private void assertResult(TextView tv, String text, int colour) {
        assertEquals(View.VISIBLE, tv.getVisibility());
        assertEquals(text, tv.getText().toString());
        // getCurrentTextColor compares the exact colour int, so Color.BLUE, RED and BLACK must
        // match what the screen set.
        assertEquals(colour, tv.getCurrentTextColor());
    }

    private void assertSettingsDialogShown() {
        // Only the settings dialog has txtDA_Maxima, so its presence tells that dialog apart from
        // the help or alert dialogs.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtDA_Maxima));
    }

    @Test
    public void weightedGradesGiveBlueAverage() {
        // 5 * 0.5 + 6 * 0.5 = 5.5, a full 100 of weight with a passing result.
        assertResult(calc("5", "50", "6", "50"), "5.5", Color.BLUE);
    }

    @Test
    public void failingFullResultOffersFinalExamGrade() {
        // 3.9 * 0.51 + 4 * 0.49 = 3.949 stays under the pass mark
        assertResult(calc("3.9", "51", "4", "49"), "3.9", Color.RED);
        // 3 * 0.5 + 4 * 0.5 = 3.5, failing with all 100 of the weight used, which makes the
        // final-exam button appear.
        assertResult(calc("3", "50", "4", "50"), "3.5", Color.RED);
        assertEquals(View.VISIBLE, home.findViewById(R.id.examenFinal).getVisibility());
        click(R.id.examenFinal);
        // (4 - 3.5 * 0.4) / 0.6 = 4.33
        assertEquals(home.getString(R.string.necesitas_un) + " 4.3 "
                + home.getString(R.string.necesitas_un_cont), text(R.id.esperanza));
    }

    @Test
    public void weightsUnderHundredShowGradeStillNeeded() {
        // (4 - 2 * 0.4) / 0.6 = 5.33
        assertResult(calc("2", "40"), "5.3", Color.BLACK);
        // (4 - 1 * 0.6) / 0.4 = 8.5 > 7: shows 1 * 0.6 + 1 * 0.4
        assertResult(calc("1", "60"), "1.0", Color.RED);
        // When the needed grade is out of reach, the hint text changes to error_por_menor.
        assertEquals(home.getString(R.string.error_por_menor), text(R.id.esperanza));
        // (4 - 7 * 0.8) / 0.2 = -8 < 1
        assertResult(calc("7", "80"), "1", Color.BLACK);
    }

    @Test
    public void weightsOverHundredShowError() {
        calc("5", "60", "6", "50");
        // 60 + 50 = 110 of weight is refused with a toast.
        assertEquals(home.getString(R.string.error_por_mayor), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void simpleSwitchGivesPlainMean() {
        // In simple mode the weight fields are ignored, so leaving them empty is accepted.
        click(R.id.promSimple);
        // 16 / 3 = 5.33
        assertResult(calc("4", "", "5", "", "7", ""), "5.3", Color.BLUE);
    }

    @Test
    public void creditsWeightGradesAndProjectMissingCredits() {
        // In credit mode the second field of each row holds credits, and totalCreditos holds the
        // course total.
        click(R.id.calcCreditos);
        EditText total = home.findViewById(R.id.totalCreditos);
        total.setText("6");
        // (5 * 4 + 6 * 2) / 6 = 5.33
        assertResult(calc("5", "4", "6", "2"), "5.3", Color.BLUE);
        // a lone "." counts as an empty total: the entered credits
        total.setText(".");
        assertResult(calc("5", "4", "6", "2"), "5.3", Color.BLUE);
        // The total field is rewritten with the entered credit sum, 4 + 2 = 6, shown as "6.0".
        assertEquals("6.0", total.getText().toString());
        total.setText("10");
        // (4 * 10 - 32) / 4 = 2.0 needed; shown (32 + 1 * 4) / 10 = 3.6
        assertResult(calc("5", "4", "6", "2"), "3.6", Color.RED);
        assertEquals(home.getString(R.string.creditos_necesitas) + " 2.0 "
                + home.getString(R.string.creditos_en_los) + " 4.0 "
                + home.getString(R.string.creditos_faltantes), text(R.id.esperanza));
    }

    @Test
    public void emptyGradesGiveErrorToasts() {
        calc("", "50");
        // An empty first grade gives error_vacio, while a blank grade in a later row gives
        // error_campos.
        assertEquals(home.getString(R.string.error_vacio), ShadowToast.getTextOfLatestToast());
        calc("5", "50", "", "50");
        assertEquals(home.getString(R.string.error_campos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outOfRangeGradeOffersSettings() {
        // 8 lies outside the grade range, so instead of a result an alert offers to go to
        // settings.
        calc("8", "100");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.promedios_ir_ajustes),
                alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's click posts the settings dialog, so the looper is idled before
        // looking for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertSettingsDialogShown();
    }

    @Test
    public void outOfRangeGradeInCreditsModeMarksFieldWithoutResult() {
        click(R.id.calcCreditos);
        // In credit mode the same out-of-range grade gives no alert; the result stays GONE and
        // nota1 gets an error mark.
        assertEquals(View.GONE, calc("8", "3").getVisibility());
        assertNotNull(((EditText) home.findViewById(R.id.nota1)).getError());
    }

    @Test
    public void removeDropsLastRowButNeverFirst() {
        click(R.id.agregar);
        click(R.id.agregar);
        ViewGroup din = home.findViewById(R.id.dinamico);
        click(R.id.quitar);
        // Two adds take the container from 2 to 4 children, and one remove leaves 3.
        assertEquals(3, din.getChildCount());
        click(R.id.quitar);
        click(R.id.quitar);
        // Removing twice more stops at 2 children, the first row's own fields, which are never
        // removed.
        assertEquals(2, din.getChildCount());
        // One pair of 5 at 100 still calculates after the removals.
        assertResult(calc("5", "100"), "5.0", Color.BLUE);
    }

    @Test
    public void helpAndSettingsButtonOpenDialogs() {
        // Clicks the toolbar item through the shadow, which calls the fragment's menu handling
        // without opening an overflow menu.
        shadowOf(home).clickMenuItem(R.id.action_help2);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.ayuda_promedios), msg.getText().toString());
        click(R.id.btnFP_Ajustes);
        assertSettingsDialogShown();
    }
}
