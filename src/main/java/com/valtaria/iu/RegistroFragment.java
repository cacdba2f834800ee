package com.valtaria.iu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valtaria.R;
import com.valtaria.sql.BDSingleton;
import com.valtaria.sql.LogSQL;
import com.valtaria.sql.MensajeLog;
import com.valtaria.trackers.commons.MensajeEvento;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The sync log, newest first, with the errors in red. Older messages load from the button at the
 * end of the list, and each sync event refreshes it.
 */
public class RegistroFragment extends Fragment {

    private final ArrayList<MensajeLog> mensajes = new ArrayList<>();
    private ArrayAdapter<MensajeLog> adaptador;
    private Button masMensajes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.registro);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() != R.id.menu_borrar_registro)
                return false;
            BDSingleton.getInstance().eliminarMensajes();
            actualizar();
            return true;
        });

        View view = inflater.inflate(R.layout.fragment_registro, container, false);
        ListView lista = view.findViewById(R.id.listaMensajes);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        adaptador = new ArrayAdapter<MensajeLog>(requireContext(), R.layout.elemento_lista_registro, R.id.mensaje, mensajes) {
            @Override
            public View getView(int position, View fila, ViewGroup parent) {
                fila = super.getView(position, fila, parent);
                MensajeLog mensaje = getItem(position);
                boolean separador = mensaje.getTipoMensaje() == 2;
                ((TextView) fila.findViewById(R.id.fecha)).setText(separador ? "" : df.format(mensaje.getFecha().getTime()));
                TextView texto = fila.findViewById(R.id.mensaje);
                texto.setText(separador ? "" : mensaje.getMensaje());
                texto.setTextColor(mensaje.getTipoMensaje() == 1 ? Color.rgb(198, 40, 40) : Color.BLACK);
                return fila;
            }
        };
        masMensajes = new Button(requireContext());
        masMensajes.setText(R.string.mas_mensajes);
        masMensajes.setOnClickListener(v -> cargarMas());
        lista.addFooterView(masMensajes);
        lista.setAdapter(adaptador);
        actualizar();
        return view;
    }

    private void actualizar() {
        mensajes.clear();
        mensajes.addAll(BDSingleton.getInstance().obtenerMensajes());
        masMensajes.setVisibility(mensajes.size() < LogSQL.LIMITE ? View.GONE : View.VISIBLE);
        adaptador.notifyDataSetChanged();
    }

    private void cargarMas() {
        int idMenor = Integer.MAX_VALUE;
        for (MensajeLog mensaje : mensajes)
            idMenor = Math.min(idMenor, mensaje.getId());
        ArrayList<MensajeLog> anteriores = BDSingleton.getInstance().obtenerMasMensajes(idMenor);
        mensajes.addAll(anteriores);
        if (anteriores.size() < LogSQL.LIMITE)
            masMensajes.setVisibility(View.GONE);
        adaptador.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MensajeEvento evento) {
        actualizar();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
