package com.priravex.ponderatusnotas;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens Asignaturas.sqlite and builds or migrates its three tables. Opening it through
 * getWritableDatabase runs onCreate or onUpgrade before the database is used.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "Asignaturas.sqlite";
    /**
     * Raising this needs new upgrade branches, because every branch in onUpgrade matches
     * newVersion == 4 exactly. Any other target version runs no migration.
     */
    private static final int DB_SCHEME_VERSION = 4;
    Context mContext;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_SCHEME_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the version-4 layout directly, with the same defaults the upgrade
        // branches add.
        db.execSQL(DataBaseManager.CREATE_TABLE_ASIGNATURAS);
        db.execSQL(DataBaseManager.CREATE_TABLE_NOTAS);
        db.execSQL(DataBaseManager.CREATE_TABLE_AJUSTES);
    }

    /**
     * Each branch adds only the columns missing from its source version: from 2, ano already
     * exists, and from 3, ano and periodo do. Added columns use the same defaults as
     * CREATE_TABLE_ASIGNATURAS, so existing subjects get year 2018, period 1 and total weight 100.
     * Notas is renamed before the new table is created because SQLite names are case-insensitive,
     * and "notas" would collide with "Notas". The copy maps id_nota, nota and porcentaje onto the
     * new column names.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //Upgrade para transición desde Versión 1
        if (oldVersion == 1 && newVersion == 4) {
            // Agregar columna "ano"
            db.execSQL(
                    "ALTER TABLE asignaturas ADD COLUMN ano INTEGER NOT NULL DEFAULT 2018"
            );

            // Agregar columna "periodo"
            db.execSQL(
                    "ALTER TABLE asignaturas ADD COLUMN periodo INTEGER NOT NULL DEFAULT 1"
            );

            // Agregar columna "peso_total"
            db.execSQL(
                    "ALTER TABLE asignaturas ADD COLUMN peso_total REAL NOT NULL DEFAULT 100"
            );

            // Cambiar nombre de tabla "Notas" a "notas_old"
            db.execSQL(
                    "ALTER TABLE Notas RENAME TO notas_old"
            );

            // Crear estructura nueva tabla "notas"
            db.execSQL(DataBaseManager.CREATE_TABLE_NOTAS);

            // Copiar información de tabla anterior "notas_old" a tabla "notas" con
            // estructura nueva
            db.execSQL(
                    "INSERT INTO notas (id_notas, id_asignatura_fk, nota_notas, peso_notas) " +
                            "SELECT id_nota, id_asignatura_fk, nota, porcentaje " +
                            "FROM notas_old"
            );

            // Eliminar tabla anterior "notas_old"
            db.execSQL(
                    "DROP TABLE notas_old"
            );

            // This is a plain create table with no IF NOT EXISTS, so it assumes version 1 had no
            // ajustes table and throws if one exists. Existing subjects get no settings rows here.
            db.execSQL(DataBaseManager.CREATE_TABLE_AJUSTES);

        } // Fin del Upgrade desde Versión 1


        //Upgrade para transición desde Versión 2
        if (oldVersion == 2 && newVersion == 4) {
            // Agregar columna "periodo"
            db.execSQL(
                    "ALTER TABLE asignaturas ADD COLUMN periodo INTEGER NOT NULL DEFAULT 1"
            );

            // Agregar columna "peso_total"
            db.execSQL(
                    "ALTER TABLE asignaturas ADD COLUMN peso_total REAL NOT NULL DEFAULT 100"
            );

            // Cambiar nombre de tabla "Notas" a "notas_old"
            db.execSQL(
                    "ALTER TABLE Notas RENAME TO notas_old"
            );

            // Crear estructura nueva tabla "notas"
            db.execSQL(DataBaseManager.CREATE_TABLE_NOTAS);

            // Copiar información de tabla anterior "notas_old" a tabla "notas" con
            // estructura nueva
            db.execSQL(
                    "INSERT INTO notas (id_notas, id_asignatura_fk, nota_notas, peso_notas) " +
                            "SELECT id_nota, id_asignatura_fk, nota, porcentaje " +
                            "FROM notas_old"
            );

            // Eliminar tabla anterior "notas_old"
            db.execSQL(
                    "DROP TABLE notas_old"
            );

            // Same assumption as the version-1 branch: the ajustes table must not exist yet.
            db.execSQL(DataBaseManager.CREATE_TABLE_AJUSTES);

        } // Fin del Upgrade desde Versión 2


        //Upgrade para transición desde Versión 3 a final
        if (oldVersion == 3 && newVersion == 4) {

        // Agregar columna "peso_total"
            db.execSQL(
                    "ALTER TABLE asignaturas ADD COLUMN peso_total REAL NOT NULL DEFAULT 100"
            );

            // Cambiar nombre de tabla "Notas" a "notas_old"
            db.execSQL(
                    "ALTER TABLE Notas RENAME TO notas_old"
            );

            // Crear estructura nueva tabla "notas"
            db.execSQL(DataBaseManager.CREATE_TABLE_NOTAS);

            // Copiar información de tabla anterior "notas_old" a tabla "notas" con
            // estructura nueva
            db.execSQL(
                    "INSERT INTO notas (id_notas, id_asignatura_fk, nota_notas, peso_notas) " +
                            "SELECT id_nota, id_asignatura_fk, nota, porcentaje " +
                            "FROM notas_old"
            );

            // Eliminar tabla anterior "notas_old"
            db.execSQL(
                    "DROP TABLE notas_old"
            );

            // Same assumption: version 3 must have no ajustes table.
            db.execSQL(DataBaseManager.CREATE_TABLE_AJUSTES);

        } // Fin del Upgrade desde Versión 3
    }
}
