package com.valtaria.servidores;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The users of a replacement service and the tokens (or session cookies) it has handed out.
 */
public class Sesiones {

    private final Map<String, Usuario> usuarios = new HashMap<>();
    private final Map<String, Usuario> tokens = new HashMap<>();

    public synchronized Usuario anadir(Usuario usuario) {
        usuarios.put(usuario.email, usuario);
        return usuario;
    }

    /**
     * @return a new token for the user, or null for an unknown user or a wrong password
     */
    public synchronized String entrar(String email, String password) {
        Usuario usuario = usuarios.get(email);
        if (usuario == null || !usuario.password.equals(password))
            return null;
        return entrar(usuario);
    }

    public synchronized String entrar(Usuario usuario) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, usuario);
        return token;
    }

    public synchronized Usuario usuario(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized void salir(String token) {
        tokens.remove(token);
    }
}
