package com.priravex.ponderatusnotas;

import com.priravex.ponderatusnotas.models.AjustesModel;

/**
 * One subject row of the list, as AsignaturasFragment reads it from the asignaturas table and
 * AdaptadorAsignaturas shows it.
 */
public class ClaseAsignaturas {

    private int id;
    private String nombre;
    private String ano;
    private String promedio;
    private String examen;
    private String mensaje;
    private double porcentaje;
    private double pesoTotal;
    private AjustesModel ajustesModel;

    /**
     * promedio, examen and mensaje are the text of the stored columns (null when never saved).
     * porcentaje is the sum of the note weights and pesoTotal the subject's peso_total, so the
     * adapter's progress bar shows porcentaje out of pesoTotal.
     */
    public ClaseAsignaturas(int id, String nombre, String ano, String promedio, String examen, String mensaje,
                            double porcentaje, double pesoTotal, AjustesModel ajustesModel) {
        this.id = id;
        this.nombre = nombre;
        this.ano = ano;
        this.promedio = promedio;
        this.examen = examen;
        this.mensaje = mensaje;
        this.porcentaje = porcentaje;
        this.pesoTotal = pesoTotal;
        this.ajustesModel = ajustesModel;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getPromedio() {
        return promedio;
    }

    public String getExamen() {
        return examen;
    }

    public String getMensaje() {
        return mensaje;
    }

    public double getPorcentaje() {
        return porcentaje;
    }

    public double getPesoTotal() {
        return pesoTotal;
    }

    public AjustesModel getAjustesModel() {
        return ajustesModel;
    }
}
