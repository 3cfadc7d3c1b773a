package com.priravex.ponderatusnotas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedondeoTest {
    private interface Rounder {
        double apply(double value, int decimals);
    }

    private static final String[] COPIES = {"PromediosFragment", "PuntajeFragment", "VistaAsignatura", "Escala"};

    /** Each case is {value, decimals, expected}; every case is checked on every copy. */
    private static void check(Rounder[] copies, double[][] cases) {
        for (double[] c : cases)
            for (int i = 0; i < copies.length; i++)
                assertEquals(COPIES[i] + ": " + c[0] + " at " + (int) c[1],
                        c[2], copies[i].apply(c[0], (int) c[1]), 1e-9);
    }

    @Test
    public void halfUpRoundsAlikeInEveryCopy() {
        PromediosFragment a = new PromediosFragment();
        PuntajeFragment b = new PuntajeFragment();
        VistaAsignatura c = new VistaAsignatura();
        Escala d = new Escala();
        check(new Rounder[]{a::redondearDecimales, b::redondearDecimales,
                c::redondearDecimales, d::redondearDecimales}, new double[][]{
                {36.5, 0, 37}, {36.49, 0, 36}, {2.45, 1, 2.5}, {4.56, 1, 4.6},
                // 1.15 and 1.005 are stored just below the half
                {1.15, 1, 1.2}, {1.005, 2, 1.01}, {2.4449, 3, 2.445}, {1.0005, 3, 1.001},
                // a 4 before the 9 must not be rounded twice
                {3.949, 1, 3.9}});
    }

    @Test
    public void truncationDropsDigitsAlikeInEveryCopy() {
        PromediosFragment a = new PromediosFragment();
        PuntajeFragment b = new PuntajeFragment();
        VistaAsignatura c = new VistaAsignatura();
        Escala d = new Escala();
        check(new Rounder[]{a::redondearDecimalesAbajo, b::redondearDecimalesAbajo,
                c::redondearDecimalesAbajo, d::redondearDecimalesAbajo}, new double[][]{
                {3.67, 1, 3.6}, {4.59, 1, 4.5},
                // 4.3 and 4.35 scale to 2.999.. and 34.999..; no digit may drop
                {4.3, 1, 4.3}, {4.35, 2, 4.35}, {2.3456, 3, 2.345}, {5.4, 0, 5},
                // the dropped digits are never rounded up into the kept ones
                {3.995, 1, 3.9}, {3.5, 0, 3}});
    }
}
