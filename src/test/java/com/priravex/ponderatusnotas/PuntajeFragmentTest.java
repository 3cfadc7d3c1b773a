/*
 * Checks the score-to-grade screen reached from Home's drawer. Each test fills the base, total,
 * exigencia and score fields and presses either calculate or the scale button. Calculate is judged
 * by the text and colour of resPunt. The scale button is judged by the Escala intent and its
 * extras, and invalid input by the toast it leaves.
 */
package com.priravex.ponderatusnotas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PuntajeFragmentTest {
    private Home home;

    @Before
    public void setUp() {
        // Switches Home to the score screen through the drawer listener before each test; the
        // looper idle below lets that transaction finish.
        home = Robolectric.buildActivity(Home.class).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_puntaje));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types base, total, exigencia and score, then clicks the button. */
    private TextView press(int button, String base, String total, String exig, String score) {
        ((EditText) home.findViewById(R.id.base)).setText(base);
        ((EditText) home.findViewById(R.id.ptTotal)).setText(total);
        ((EditText) home.findViewById(R.id.exigencia)).setText(exig);
        ((EditText) home.findViewById(R.id.puntaje)).setText(score);
        // The button is pressed only after all four fields are set, so every case starts from
        // exactly the values given and no earlier test input is left over.
        home.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.resPunt);
    }

    private void assertResult(TextView tv, String text, int colour) {
        assertEquals(View.VISIBLE, tv.getVisibility());
        assertEquals(text, tv.getText().toString());
        assertEquals(colour, tv.getCurrentTextColor());
    }

    private void assertToast(int message) {
        assertEquals(home.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The limit is 60% of 60, which is 36. Score 48 is 12 over it out of the 24 points above the
     * limit, so it takes 12 / 24 of the 3 grade steps from 4 to 7: 4 + 1.5 = 5.5.
     */
    @Test
    public void scoreAboveLimitGivesBlueGrade() {
        // limit 60% of 60 = 36; 4 + 12 * 3 / 24 = 5.5
        assertResult(press(R.id.punt_calcular, "", "60", "60", "48"), "5.5", Color.BLUE);
    }

    @Test
    public void scoreBelowLimitIsRedAndAtLimitIsPassGrade() {
        // 1 + 18 * 3 / 36 = 2.5
        assertResult(press(R.id.punt_calcular, "", "60", "60", "18"), "2.5", Color.RED);
        // A score exactly at the limit gives 4.0 in blue, so reaching the limit counts as passing.
        assertResult(press(R.id.punt_calcular, "", "60", "60", "36"), "4.0", Color.BLUE);
        // truncating to whole grades keeps 2.5 at 2
        home.getSharedPreferences(home.getString(R.string.preference_file_key), 0).edit()
                .putBoolean("aproximacion", false).putInt("decimales", 0).commit();
        // The same fragment is used after the commit, so this press already formats with
        // aproximacion off and 0 decimals, giving "2" in red.
        assertResult(press(R.id.punt_calcular, "", "60", "60", "18"), "2", Color.RED);
    }

    @Test
    public void invalidInputsGiveErrorToasts() {
        // A base of 70 above the total of 60 gives error_puntmaxmin.
        press(R.id.punt_calcular, "70", "60", "60", "65");
        assertToast(R.string.error_puntmaxmin);
        // An exigencia of 110 over 100 gives error_punt_porcentaje.
        press(R.id.punt_calcular, "", "60", "110", "30");
        assertToast(R.string.error_punt_porcentaje);
        // A score of 5 below the base of 10 gives error_puntaje.
        press(R.id.punt_calcular, "10", "60", "60", "5");
        assertToast(R.string.error_puntaje);
        press(R.id.punt_calcular, "", "60", "60", "");
        assertToast(R.string.error_campos);
        // The scale button accepts an empty score but refuses a total of 2500 with
        // error_puntaje_alto.
        press(R.id.punt_escala, "", "2500", "60", "");
        assertToast(R.string.error_puntaje_alto);
    }

    @Test
    public void scaleButtonOpensEscalaWithExtras() {
        press(R.id.punt_escala, "10", "60", "55", "");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Escala.class.getName(), intent.getComponent().getClassName());
        // The extra keys differ in case ("punt_base", "Punt_total", "Por_exig") and must match
        // exactly. The default of -1 makes a missing extra fail the check.
        assertEquals(10.0, intent.getDoubleExtra("punt_base", -1), 1e-9);
        assertEquals(60.0, intent.getDoubleExtra("Punt_total", -1), 1e-9);
        assertEquals(55.0, intent.getDoubleExtra("Por_exig", -1), 1e-9);
    }

    @Test
    public void helpAndSettingsButtonOpenDialogs() {
        shadowOf(home).clickMenuItem(R.id.action_help);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.ayuda_puntaje), msg.getText().toString());
        home.findViewById(R.id.btnFPT_Ajustes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View exam = ShadowDialog.getLatestDialog().findViewById(R.id.layDA_PorcentajeExamen);
        // The settings dialog opened from this screen keeps the exam-percentage section hidden.
        assertEquals(View.GONE, exam.getVisibility());
    }
}
