/*
 * Holds one settings record for a subject, keyed by idAjustes and linked to a subject through
 * idAsignaturaFk, with no logic of its own. Every field is set by the single constructor and can
 * be read or replaced through its getter and setter. No check ties the fields together: values are
 * kept exactly as passed.
 */
package com.priravex.ponderatusnotas.models;

public class AjustesModel {

    private String idAjustes;
    private String idAsignaturaFk;
    private String tipo;
    private double maxima;
    private double minima;
    private double aprobacion;
    /**
     * Kept as an int count with no range check, so zero or a negative value is stored unchanged.
     */
    private int decimales;
    private double aprobacionExamen;
    private boolean examen;
    private boolean aproximar;

    /**
     * Arguments are stored in the order given; maxima, minima, aprobacion and aprobacionExamen are
     * all doubles, and examen and aproximar are both booleans, so swapping two of the same type
     * compiles without complaint.
     */
    public AjustesModel(String idAjustes, String idAsignaturaFk, String tipo, double maxima, double minima, double aprobacion,
                        int decimales, double aprobacionExamen, boolean examen, boolean aproximar) {
        this.idAjustes = idAjustes;
        this.idAsignaturaFk = idAsignaturaFk;
        this.tipo = tipo;
        this.maxima = maxima;
        this.minima = minima;
        this.aprobacion = aprobacion;
        this.decimales = decimales;
        this.aprobacionExamen = aprobacionExamen;
        this.examen = examen;
        this.aproximar = aproximar;
    }

    /**
     * Getters & Setters
     */

    public String getIdAjustes() {
        return idAjustes;
    }

    public void setIdAjustes(String idAjustes) {
        this.idAjustes = idAjustes;
    }

    public String getIdAsignaturaFk() {
        return idAsignaturaFk;
    }

    public void setIdAsignaturaFk(String idAsignaturaFk) {
        this.idAsignaturaFk = idAsignaturaFk;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public double getMaxima() {
        return maxima;
    }

    public void setMaxima(double maxima) {
        this.maxima = maxima;
    }

    public double getMinima() {
        return minima;
    }

    public void setMinima(double minima) {
        this.minima = minima;
    }

    public double getAprobacion() {
        return aprobacion;
    }

    public void setAprobacion(double aprobacion) {
        this.aprobacion = aprobacion;
    }

    public int getDecimales() {
        return decimales;
    }

    public void setDecimales(int decimales) {
        this.decimales = decimales;
    }

    public double getAprobacionExamen() {
        return aprobacionExamen;
    }

    public void setAprobacionExamen(double aprobacionExamen) {
        this.aprobacionExamen = aprobacionExamen;
    }

    public boolean isExamen() {
        return examen;
    }

    public void setExamen(boolean examen) {
        this.examen = examen;
    }

    public boolean isAproximar() {
        return aproximar;
    }

    public void setAproximar(boolean aproximar) {
        this.aproximar = aproximar;
    }
}
