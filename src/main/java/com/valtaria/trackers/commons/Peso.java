package com.valtaria.trackers.commons;

import java.util.Calendar;

/**
 * Un peso en gramos en una fecha, con la grasa corporal (porcentaje y gramos) y el IMC cuando se
 * conocen.
 */
public class Peso {

    private final int gramos;
    private final Calendar fecha;
    private Double grasaPorcentaje;
    private Integer grasaGramos;
    private Double bmi;

    public Peso(int gramos, Calendar fecha) {
        this.gramos = gramos;
        this.fecha = fecha;
    }

    public int getGramos() {
        return gramos;
    }

    public Calendar getFecha() {
        return fecha;
    }

    public Double getGrasaPorcentaje() {
        return grasaPorcentaje;
    }

    public void setGrasaPorcentaje(Double grasaPorcentaje) {
        this.grasaPorcentaje = grasaPorcentaje;
    }

    public Integer getGrasaGramos() {
        return grasaGramos;
    }

    public void setGrasaGramos(int grasaGramos) {
        this.grasaGramos = grasaGramos;
    }

    public Double getBmi() {
        return bmi;
    }

    public void setBmi(Double bmi) {
        this.bmi = bmi;
    }
}
