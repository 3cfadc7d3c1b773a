/*
 * Wraps one writable SQLite database with three tables: subjects (name, average, exam, year,
 * period, total weight), grades and per-subject settings. Grades and settings point back to a
 * subject through id_asignatura_fk. Each write builds a ContentValues through a matching
 * generarValores method and passes it to insert, update or delete with a parameterised id filter.
 * Each read runs a raw query and returns the open Cursor, leaving the caller to read and close it.
 * The CREATE_TABLE strings are public so DBHelper can build the same schema on a fresh install and
 * while upgrading.
 */
package com.priravex.ponderatusnotas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataBaseManager {
    private static final String TABLE_NAME_ASIGNATURAS="asignaturas";
    /**
     * id_asignatura integer primary key makes it SQLite's rowid alias, so an insert that leaves it
     * out gets a new id. The defaults (year 2018, period 1, total weight 100) let an insert that
     * omits those columns still meet NOT NULL, as insertarAsignatura does for peso_total.
     */
    public static final String CREATE_TABLE_ASIGNATURAS = " create table "+ TABLE_NAME_ASIGNATURAS +"(id_asignatura integer primary key, asignatura text not null, promedio real, examen real, porcentaje_examen real, mensaje text, ano integer not null default 2018, periodo integer not null default 1, peso_total real not null default 100); ";
    private static final String ID_ASIGNATURA="id_asignatura";
    private static final String ASIGNATURA="asignatura";
    private static final String PROMEDIO="promedio";
    private static final String EXAMEN="examen";
    private static final String PORCENTAJE_EXAMEN="porcentaje_examen";
    private static final String MENSAJE="mensaje";
    private static final String ANO="ano";
    private static final String PERIODO="periodo";
    private static final String PESO_TOTAL="peso_total";

    private static final String TABLE_NAME_NOTAS="notas";
    /**
     * id_asignatura_fk is a plain integer with no REFERENCES clause, so SQLite neither checks that
     * the subject exists nor removes grades when their subject is deleted.
     */
    public static final String CREATE_TABLE_NOTAS = " create table "+ TABLE_NAME_NOTAS +"(id_notas integer primary key, id_asignatura_fk integer, nota_notas real not null, peso_notas real); ";
    private static final String ID_NOTAS="id_notas";
    private static final String NOTA_NOTAS="nota_notas";
    private static final String PESO_NOTAS="peso_notas";
    private static final String ID_ASIGNATURA_FK="id_asignatura_fk";

    private static final String TABLE_NAME_AJUSTES="ajustes";
    /**
     * Every column except the two ids is NOT NULL, so an insert must supply all of them; the
     * nine-argument generarValoresAjustes does. examen_ajustes and aproximar_ajustes have NUMERIC
     * affinity: strings that parse as numbers are stored as numbers, and any other text is kept as
     * text.
     */
    public static final String CREATE_TABLE_AJUSTES = " create table "+TABLE_NAME_AJUSTES+"(id_ajustes integer primary key, id_asignatura_fk integer, tipo_ajustes text not null, maxima_ajustes real not null, minima_ajustes real not null, aprobacion_ajustes real not null, decimales_ajustes integer not null, aprobacionexamen_ajustes real not null, examen_ajustes numeric not null, aproximar_ajustes numeric not null); ";
    private static final String ID_AJUSTES="id_ajustes";
    private static final String TIPO_AJUSTES="tipo_ajustes";
    private static final String MAXIMA_AJUSTES="maxima_ajustes";
    private static final String MINIMA_AJUSTES="minima_ajustes";
    private static final String APROBACION_AJUSTES="aprobacion_ajustes";
    private static final String DECIMALES_AJUSTES="decimales_ajustes";
    private static final String APROBACIONEXAMEN_AJUSTES="aprobacionexamen_ajustes";
    private static final String EXAMEN_AJUSTES="examen_ajustes";
    private static final String APROXIMAR_AJUSTES="aproximar_ajustes";

    /**
     * Opened once in the constructor and held for the object's whole life; no method here closes
     * it.
     */
    private DBHelper helper;
    private SQLiteDatabase db;

    /**
     * getWritableDatabase runs DBHelper.onCreate on a fresh install, or onUpgrade when the stored
     * schema version is older, before returning. Every later call therefore sees the current
     * tables.
     */
    public DataBaseManager(Context context) {
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Holds only the name, year and period. The same values serve insert and update, so
     * modificarAsignatura rewrites just these three columns. Year and period arrive as strings;
     * SQLite stores numeric text in the INTEGER columns as integers.
     */
    public ContentValues generarValoresAsignatura(String asignatura, String ano, String periodo){
        ContentValues valores = new ContentValues();
        valores.put(ASIGNATURA, asignatura);
        valores.put(ANO, ano);
        valores.put(PERIODO, periodo);

        return valores;
    }

    /**
     * Only the exam grade and its weight, so agregarExamen can fill them in later without touching
     * the subject's other columns.
     */
    public ContentValues generarValoresExamen(String examen, String porcentaje_examen){
        ContentValues valores = new ContentValues();
        valores.put(EXAMEN, examen);
        valores.put(PORCENTAJE_EXAMEN, porcentaje_examen);

        return valores;
    }

    /**
     * promedio and mensaje have no column default, so a new subject keeps them NULL until
     * modificarPromedio writes them through these values.
     */
    public ContentValues generarValoresPromedio(String promedio, String mensaje, String peso_total){
        ContentValues valores = new ContentValues();
        valores.put(PROMEDIO, promedio);
        valores.put(MENSAJE, mensaje);
        valores.put(PESO_TOTAL, peso_total);

        return valores;
    }

    /**
     * nota_notas is NOT NULL, so a null grade makes the insert fail. SQLiteDatabase.insert reports
     * that by returning -1, which insertarNota ignores.
     */
    public ContentValues generarValoresNota(String id_asignatura_fk,String nota_notas, String peso_notas){
        ContentValues valores = new ContentValues();
        valores.put(ID_ASIGNATURA_FK, id_asignatura_fk);
        valores.put(NOTA_NOTAS, nota_notas);
        valores.put(PESO_NOTAS, peso_notas);

        return valores;
    }

    /**
     * Java picks among the three overloads by argument count. This nine-string form carries the
     * full row, link and type included, for insertarAjustes.
     */
    public ContentValues generarValoresAjustes(String id_asignatura_fk, String tipo_ajustes, String maxima_ajustes, String minima_ajustes, String aprobacion_ajustes, String decimales_ajustes, String aprobacionexamen_ajustes, String examen_ajustes, String aproximar_ajustes){
        ContentValues valores = new ContentValues();
        valores.put(ID_ASIGNATURA_FK, id_asignatura_fk);
        valores.put(TIPO_AJUSTES, tipo_ajustes);
        valores.put(MAXIMA_AJUSTES, maxima_ajustes);
        valores.put(MINIMA_AJUSTES, minima_ajustes);
        valores.put(APROBACION_AJUSTES, aprobacion_ajustes);
        valores.put(DECIMALES_AJUSTES, decimales_ajustes);
        valores.put(APROBACIONEXAMEN_AJUSTES, aprobacionexamen_ajustes);
        valores.put(EXAMEN_AJUSTES, examen_ajustes);
        valores.put(APROXIMAR_AJUSTES, aproximar_ajustes);

        return valores;
    }

    /**
     * Six-string form without link, type or exam flag, so modificarAjustes changes only the
     * limits, decimals and rounding flag.
     */
    public ContentValues generarValoresAjustes(String maxima_ajustes, String minima_ajustes, String aprobacion_ajustes, String decimales_ajustes, String aprobacionexamen_ajustes, String aproximar_ajustes){
        ContentValues valores = new ContentValues();
        valores.put(MAXIMA_AJUSTES, maxima_ajustes);
        valores.put(MINIMA_AJUSTES, minima_ajustes);
        valores.put(APROBACION_AJUSTES, aprobacion_ajustes);
        valores.put(DECIMALES_AJUSTES, decimales_ajustes);
        valores.put(APROBACIONEXAMEN_AJUSTES, aprobacionexamen_ajustes);
        valores.put(APROXIMAR_AJUSTES, aproximar_ajustes);

        return valores;
    }

    /**
     * Two-string form with just the type and exam flag, used by modificarTipoExamen.
     */
    public ContentValues generarValoresAjustes(String tipo_ajustes, String examen_ajustes){
        ContentValues valores = new ContentValues();
        valores.put(TIPO_AJUSTES, tipo_ajustes);
        valores.put(EXAMEN_AJUSTES, examen_ajustes);

        return valores;
    }

    /**
     * The row gets name, year and period, and SQLite assigns the id. The id returned by insert is
     * dropped; obtenerUltimaAsignatura reads the highest id back.
     */
    public void insertarAsignatura(String asignatura, String promedio, String ano, String periodo){
        db.insert(TABLE_NAME_ASIGNATURAS, null, generarValoresAsignatura(asignatura, ano, periodo));
    }

    /**
     * Nothing checks that id_asignatura_fk names an existing subject.
     */
    public void insertarNota(String id_asignatura_fk, String nota_notas, String peso_notas){
        db.insert(TABLE_NAME_NOTAS, null, generarValoresNota(id_asignatura_fk, nota_notas, peso_notas));
    }

    /**
     * A second call for the same subject adds another row; obtenerAjustes then returns only one of
     * them because of its LIMIT 1.
     */
    public void insertarAjustes(String id_asignatura_fk, String tipo_ajustes, String maxima_ajustes, String minima_ajustes, String aprobacion_ajustes, String decimales_ajustes, String aprobacionexamen_ajustes, String examen_ajustes, String aproximar_ajustes){
        db.insert(TABLE_NAME_AJUSTES, null, generarValoresAjustes(id_asignatura_fk, tipo_ajustes, maxima_ajustes, minima_ajustes,aprobacion_ajustes,decimales_ajustes,aprobacionexamen_ajustes,examen_ajustes,aproximar_ajustes));
    }

    /**
     * Deletes only the subject row. Its grades and settings go only when eliminarNotas and
     * eliminarAjustes are called with the same id; no cascade is declared.
     */
    public void eliminarAsignatura(String id_asignatura){
        db.delete(TABLE_NAME_ASIGNATURAS, ID_ASIGNATURA+"=?", new String[]{id_asignatura});
    }

    /**
     * Removes every grade of the subject at once; matching zero rows is not an error.
     */
    public void eliminarNotas(String id_asignatura_fk){
        db.delete(TABLE_NAME_NOTAS, ID_ASIGNATURA_FK+"=?", new String[]{id_asignatura_fk});
    }

    public void eliminarAjustes(String id_asignatura_fk){
        db.delete(TABLE_NAME_AJUSTES, ID_ASIGNATURA_FK+"=?", new String[]{id_asignatura_fk});
    }

    /**
     * An id that matches no row updates nothing and raises no error; the same holds for the other
     * update methods.
     */
    public void modificarAsignatura(String id_asignatura, String asignatura, String ano, String periodo){
        db.update(TABLE_NAME_ASIGNATURAS, generarValoresAsignatura(asignatura, ano, periodo), ID_ASIGNATURA+"=?", new String[]{id_asignatura});
    }

    public void modificarPromedio(String id_asignatura, String promedio, String mensaje, String peso_total){
        db.update(TABLE_NAME_ASIGNATURAS, generarValoresPromedio(promedio, mensaje, peso_total), ID_ASIGNATURA+"=?", new String[]{id_asignatura});
    }

    /**
     * Filters by the settings row id, not the subject id, so the caller needs id_ajustes, column 0
     * of obtenerAjustes.
     */
    public void modificarTipoExamen(String id_ajustes, String tipo_ajustes, String examen_ajustes){
        db.update(TABLE_NAME_AJUSTES, generarValoresAjustes(tipo_ajustes, examen_ajustes), ID_AJUSTES+"=?", new String[]{id_ajustes});
    }

    public void modificarAjustes(String id_ajustes, String maxima_ajustes, String minima_ajustes, String aprobacion_ajustes, String decimales_ajustes, String aprobacionexamen_ajustes, String aproximar_ajustes){
        db.update(TABLE_NAME_AJUSTES, generarValoresAjustes(maxima_ajustes, minima_ajustes, aprobacion_ajustes, decimales_ajustes, aprobacionexamen_ajustes,aproximar_ajustes), ID_AJUSTES+"=?", new String[]{id_ajustes});
    }

    public void agregarExamen(String id_asignatura, String examen, String porcentaje_examen){
        db.update(TABLE_NAME_ASIGNATURAS, generarValoresExamen(examen, porcentaje_examen), ID_ASIGNATURA+"=?", new String[]{id_asignatura});
    }

    /**
     * Columns come in the order listed, name at index 0 and peso_total at 7; the id is not
     * returned. The cursor is empty when no subject has that id.
     */
    public Cursor obtenerAsignatura(String id_asignatura){
        Cursor asignaturas = db.rawQuery("SELECT asignatura,promedio, examen, porcentaje_examen, mensaje, ano, periodo, peso_total FROM "+TABLE_NAME_ASIGNATURAS+" WHERE id_asignatura =? ",new String[]{id_asignatura});
        return asignaturas;
    }

    /**
     * Highest id first with LIMIT 1 gives a single row. The cursor is empty when the table has no
     * rows.
     */
    public Cursor obtenerUltimaAsignatura(){
        Cursor asignaturas = db.rawQuery("SELECT * FROM "+TABLE_NAME_ASIGNATURAS+" ORDER BY id_asignatura DESC LIMIT 1 ", null);
        return asignaturas;
    }

    /**
     * This no-argument overload returns every subject, highest year first. Rows within one year
     * come in no guaranteed order, because only ano is sorted.
     */
    public Cursor obtenerAsignatura(){
        Cursor asignaturas = db.rawQuery("SELECT * FROM "+TABLE_NAME_ASIGNATURAS+" ORDER BY ano DESC", null);
        return asignaturas;
    }

    /**
     * Year and period are matched exactly, so the ORDER BY keys are equal across the result and do
     * not fix the row order.
     */
    public Cursor obtenerAnoAsignatura(String ano, String periodo){
        Cursor asignaturas = db.rawQuery("SELECT * FROM "+TABLE_NAME_ASIGNATURAS+" WHERE ano = ? AND periodo = ?  ORDER BY ano DESC, periodo DESC", new String[]{ano, periodo});
        return asignaturas;
    }

    /**
     * One row per distinct year and period pair, newest first. For example, subjects in 2019/2,
     * 2019/1 and twice in 2018/1 give the rows 2019/2, 2019/1, 2018/1.
     */
    public Cursor obtenerAnoAsignatura(){
        Cursor asignaturas = db.rawQuery("SELECT ano, periodo FROM "+TABLE_NAME_ASIGNATURAS+" GROUP BY ano, periodo ORDER BY ano DESC, periodo DESC", null);
        return asignaturas;
    }

    /**
     * The same query with LIMIT 1, so it returns the first row obtenerAnoAsignatura() would give.
     * It is empty when there are no subjects.
     */
    public Cursor obtenerUltimoAnoAsignatura(){
        Cursor asignaturas = db.rawQuery("SELECT ano, periodo FROM "+TABLE_NAME_ASIGNATURAS+" GROUP BY ano, periodo ORDER BY ano DESC, periodo DESC LIMIT 1", null);
        return asignaturas;
    }

    /**
     * Grade at column 0 and weight at column 1, one row per grade of the subject.
     */
    public Cursor obtenerNotas(String id_asignatura_fk){
        Cursor notas = db.rawQuery("SELECT nota_notas, peso_notas FROM "+TABLE_NAME_NOTAS+" WHERE id_asignatura_fk = ?", new String[]{id_asignatura_fk});
        return notas;
    }

    /**
     * Columns follow the order of CREATE_TABLE_AJUSTES. LIMIT 1 returns at most one settings row
     * even when several share the subject id.
     */
    public Cursor obtenerAjustes(String id_asignatura_fk){
        Cursor ajustes = db.rawQuery("SELECT id_ajustes, id_asignatura_fk, tipo_ajustes, maxima_ajustes, minima_ajustes, aprobacion_ajustes, decimales_ajustes, aprobacionexamen_ajustes, examen_ajustes, aproximar_ajustes FROM "+TABLE_NAME_AJUSTES+" WHERE id_asignatura_fk = ? LIMIT 1", new String[]{id_asignatura_fk});
        return ajustes;
    }
}
