package com.valtaria.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

public final class ArchivosUtils {

    private ArchivosUtils() {
    }

    public static void borrarArchivosDeDirectorio(File directorio) {
        File[] archivos = directorio.listFiles();
        if (archivos == null)
            return;
        for (File archivo : archivos) {
            if (archivo.isFile())
                archivo.delete();
        }
    }

    /**
     * The path of a folder picked with the system's folder picker, e.g. the tree URI of
     * "primary:Deporte" is the folder Deporte of the shared storage.
     */
    public static String getFullPathFromTreeUri(Context contexto, Uri treeUri) {
        String documento = DocumentsContract.getTreeDocumentId(treeUri);
        int separador = documento.indexOf(':');
        String volumen = documento.substring(0, separador);
        String ruta = documento.substring(separador + 1);
        File raiz = "primary".equalsIgnoreCase(volumen)
                ? Environment.getExternalStorageDirectory()
                : new File("/storage", volumen);
        return ruta.isEmpty() ? raiz.getPath() : new File(raiz, ruta).getPath();
    }
}
