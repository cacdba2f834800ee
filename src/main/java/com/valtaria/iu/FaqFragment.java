/*
 * Builds the FAQ screen: it clears the toolbar menu, makes links in answer 13 clickable and
 * renders answer 14 from HTML. In the free version it also appends a banner ad. The AdView is
 * created in every version so that onDestroyView can always destroy it.
 */
package com.valtaria.iu;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valtaria.R;
import com.valtaria.utils.TiendaUtils;

public class FaqFragment extends Fragment {

    private Toolbar toolbar;
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        toolbar = requireActivity().findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_faq, container, false);

        TextView respuesta13 = view.findViewById(R.id.respuesta13);
        // LinkMovementMethod makes links in the text respond to taps.
        respuesta13.setMovementMethod(LinkMovementMethod.getInstance());

        TextView respuesta14 = view.findViewById(R.id.respuesta14);
        // Html.fromHtml turns the markup in the string resource into styled text.
        respuesta14.setText(Html.fromHtml(getString(R.string.respuesta14)));
        
        // Created even in the paid version, so adView is never null in onDestroyView.
        adView = new AdView(requireContext());
        if (!TiendaUtils.isPaidVersion()) {
            // Preparamos la publicidad
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            
            adView.setAdSize(AdSize.BANNER);
            // Added as the last child of the LinearLayout, below the answers.
            view.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        
        return view;
    }

    @Override
    public void onDestroyView() {
        adView.destroy();
        super.onDestroyView();
    }
}
