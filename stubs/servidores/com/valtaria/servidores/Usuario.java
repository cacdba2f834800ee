package com.valtaria.servidores;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of a replacement service: the password, the activities and the weights, newest last.
 */
public class Usuario {

    public static class Peso {
        public final long fecha;
        public final double kilos;
        public Double grasa;

        public Peso(long fecha, double kilos) {
            this.fecha = fecha;
            this.kilos = kilos;
        }
    }

    public final String id;
    public final String email;
    public final String password;
    public final List<Entreno> entrenos = new ArrayList<>();
    public final List<Peso> pesos = new ArrayList<>();

    public Usuario(String id, String email, String password) {
        this.id = id;
        this.email = email;
        this.password = password;
    }

    public Peso ultimoPeso() {
        return pesos.isEmpty() ? null : pesos.get(pesos.size() - 1);
    }

    public Entreno entreno(String id) {
        for (Entreno entreno : entrenos)
            if (entreno.id.equals(id))
                return entreno;
        return null;
    }
}
