/*
 * Checks that opening an older Asignaturas.sqlite through DataBaseManager upgrades it in place.
 * migrate writes a database by hand in the old layout and stamps it with a given version. The
 * manager's first use must then keep the Fisica row and its note, rename the note columns, make
 * the settings table usable and give the subject a weight of 100. Each test picks a starting
 * version and checks the year and period that the upgraded row ends up with.
 */
package com.priravex.ponderatusnotas;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private static Cursor migrate(int version, String columns, String values) {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("Asignaturas.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The extra columns and values are appended, so the same builder produces the version 2
        // and 3 layouts, which already carry ano and periodo.
        old.execSQL("create table asignaturas(id_asignatura integer primary key, asignatura text not null, promedio real, examen real, porcentaje_examen real, mensaje text" + columns + ")");
        old.execSQL("create table Notas(id_nota integer primary key, id_asignatura_fk integer, nota real, porcentaje real)");
        old.execSQL("insert into asignaturas values(1, 'Fisica', 5.5, null, null, 'Bien'" + values + ")");
        old.execSQL("insert into Notas values(7, 1, 6.0, 40)");
        // setVersion sets SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version when the file is opened in order to decide whether to run an upgrade.
        old.setVersion(version);
        old.close();

        DataBaseManager db = new DataBaseManager(context);
        // This is the first call that opens the file through the manager, so the upgrade runs
        // here; a successful insert and read show that the settings table exists afterwards.
        db.insertarAjustes("1", "ponderado", "7", "1", "4", "1", "4", "0", "1");
        assertTrue(db.obtenerAjustes("1").moveToFirst());
        // The note is read with raw SQL under the new table and column names, so the test proves
        // that id 7, grade 6 and weight 40 were carried over.
        Cursor notas = SQLiteDatabase.openOrCreateDatabase(file, null)
                .rawQuery("select id_notas, nota_notas, peso_notas from notas where id_asignatura_fk = 1", null);
        assertTrue(notas.moveToFirst());
        assertEquals(7, notas.getInt(0));
        assertEquals(6.0, notas.getDouble(1), 0);
        assertEquals(40, notas.getDouble(2), 0);
        Cursor asignatura = db.obtenerAsignatura("1");
        assertTrue(asignatura.moveToFirst());
        assertEquals("Fisica", asignatura.getString(0));
        assertEquals(5.5, asignatura.getDouble(1), 0);
        // Column 7 of the subject cursor is expected to be 100 after migration, whatever the
        // starting version.
        assertEquals(100, asignatura.getDouble(7), 0);
        return asignatura;
    }

    @Test
    public void version1GainsDefaultYearPeriodAndWeight() {
        Cursor asignatura = migrate(1, "", "");
        // Version 1 had neither a year nor a period, so the row takes 2018 and 1.
        assertEquals(2018, asignatura.getInt(5));
        assertEquals(1, asignatura.getInt(6));
    }

    @Test
    public void version2KeepsYearAndGainsPeriod() {
        // Version 2 already had the year, so 2020 is kept and only the period is added, as 1.
        Cursor asignatura = migrate(2, ", ano integer not null default 2018", ", 2020");
        assertEquals(2020, asignatura.getInt(5));
        assertEquals(1, asignatura.getInt(6));
    }

    @Test
    public void version3KeepsYearAndPeriod() {
        Cursor asignatura = migrate(3, ", ano integer not null default 2018, periodo integer not null default 1", ", 2020, 2");
        assertEquals(2020, asignatura.getInt(5));
        assertEquals(2, asignatura.getInt(6));
    }
}
