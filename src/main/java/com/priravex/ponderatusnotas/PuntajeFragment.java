/*
 * Converts a raw test score into a grade on a configurable scale, or opens a full score-to-grade
 * table. onCreateView binds the inputs, hides the result and preloads an interstitial whose close
 * handler launches Escala. onClick checks the shared fields. The calculate button then maps the
 * score through a two-segment linear formula and formats the grade, and the scale button passes
 * base, total and passing percentage to Escala, showing the interstitial first unless the
 * "galleta" flag is set. Grade limits, decimals and rounding mode come from shared preferences,
 * defaulting to 7, 1, 4, one decimal and rounding to nearest.
 */
package com.priravex.ponderatusnotas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.priravex.ponderatusnotas.dialogs.DialogAjustes;

import java.text.DecimalFormat;

public class PuntajeFragment extends Fragment implements View.OnClickListener {

    private TextView resultado;
    /**
     * obtenido is the score earned, total the maximum, exigencia the percentage of the range
     * needed to reach the passing grade, and base the lowest score, read as 0 when empty.
     */
    private EditText obtenido, total, exigencia, base;
    private Button calcular, escala;
    private InterstitialAd mInterstitialAd;
    private ImageButton btnFPT_Ajustes;
    private SharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_puntaje, container, false);
        setHasOptionsMenu(true);

        // Initialises the Mobile Ads SDK before the interstitial below is created and loaded.
        MobileAds.initialize(getContext(), getResources().getString(R.string.admob));



        // set the toolbar title here
        Home main = (Home) getActivity();
        // The cast requires the host activity to be Home; its action bar title is set to this
        // tool's name.
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.setTitle(R.string.puntaje_name);

        //id's
        resultado = view.findViewById(R.id.resPunt);
        obtenido = view.findViewById(R.id.puntaje);
        total = view.findViewById(R.id.ptTotal);
        exigencia = view.findViewById(R.id.exigencia);
        calcular = view.findViewById(R.id.punt_calcular);
        escala = view.findViewById(R.id.punt_escala);
        base = view.findViewById(R.id.base);
        btnFPT_Ajustes = view.findViewById(R.id.btnFPT_Ajustes);

        sp = getContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The result stays hidden until a calculation succeeds.
        resultado.setVisibility(View.GONE);
        
        // INSERSTICIAL ADD
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_intersitial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // show() returns before the ad is dismissed, so Escala is started here, after it closes,
        // using the field values as they are at that moment.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                double pt_base, punt_total, por_exig;

                if (base.getText().toString().isEmpty()) {
                    pt_base = 0;
                } else {
                    pt_base = Double.parseDouble(base.getText().toString());
                }

                punt_total = Double.parseDouble(total.getText().toString());
                por_exig = Double.parseDouble(exigencia.getText().toString());
                Intent intent = new Intent(getContext(), Escala.class);
                intent.putExtra("punt_base", pt_base);
                intent.putExtra("Punt_total", punt_total);
                intent.putExtra("Por_exig", por_exig);
                startActivity(intent);
            }
        });

        //OnClickListener
        calcular.setOnClickListener(this);
        escala.setOnClickListener(this);

        //Ajustes escala
        btnFPT_Ajustes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogAjustes(getContext()).dialogAjustesEscala();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds this fragment's help item to the host's options menu; setHasOptionsMenu(true) above
        // is what makes this callback run.
        getActivity().getMenuInflater().inflate(R.menu.menu_puntaje, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item opens a plain dialog with the help text; the call still goes on to the
        // superclass.
        if (item.getItemId() == R.id.action_help) {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setTitle(getString(R.string.puntaje));
            alertDialog.setMessage(getString(R.string.ayuda_puntaje));
            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both buttons share this handler. Total, exigencia and base are checked first because both
     * actions use them, while an empty obtenido is allowed until the calculate branch, since the
     * scale table does not need it.
     */
    @Override
    public void onClick(View v) {
        double pt_base, punt_total, punt_obtenido, por_exig;

        // A lone "." would make Double.parseDouble throw, so it is rejected for every field before
        // any parsing.
        if (obtenido.getText().toString().equals(".")) {
            Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
            obtenido.setError(getResources().getString(R.string.error));
            return;
        }
        if (total.getText().toString().equals(".") || total.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
            total.setError(getResources().getString(R.string.error));
            return;
        }
        if (exigencia.getText().toString().equals(".") || exigencia.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
            exigencia.setError(getResources().getString(R.string.error));
            return;
        }
        if (base.getText().toString().equals(".")) {
            Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
            base.setError(getResources().getString(R.string.error));
            return;
        } else {

            // An empty base means the scale starts at 0 points.
            if (base.getText().toString().isEmpty()) {
                pt_base = 0;
            } else {
                pt_base = Double.parseDouble(base.getText().toString());
            }
        }

        punt_total = Double.parseDouble(total.getText().toString());
        por_exig = Double.parseDouble(exigencia.getText().toString());




        // The base must not be above the total, or the range would be negative.
        if(punt_total < pt_base){
            Toast.makeText(getContext(), getString(R.string.error_puntmaxmin), Toast.LENGTH_LONG).show();
            base.setError(getResources().getString(R.string.error));
            total.setError(getResources().getString(R.string.error));

        }else if (por_exig > 100) {
            // Requirements above 100% are rejected, so the passing point never lies beyond the
            // total.
            Toast.makeText(getContext(), getString(R.string.error_punt_porcentaje), Toast.LENGTH_LONG).show();
            exigencia.setError(getResources().getString(R.string.error));
        } else {

            switch (v.getId()) {
                case R.id.punt_calcular:



                    if(obtenido.getText().toString().isEmpty()){
                        Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                        obtenido.setError(getResources().getString(R.string.error));
                    }else{

                        punt_obtenido = Double.parseDouble(obtenido.getText().toString());


                        // The earned score must lie between base and total; this keeps obtained
                        // minus base between 0 and rango for the formula below.
                        if ((punt_obtenido > punt_total) || (punt_obtenido < pt_base)) {
                            Toast.makeText(getContext(), getString(R.string.error_puntaje), Toast.LENGTH_LONG).show();
                            obtenido.setError(getResources().getString(R.string.error));
                        } else {

                            // Scale limits are stored as strings and parsed here; missing keys
                            // give a 1–7 scale that passes at 4.
                            double notaMaxima = Double.parseDouble(sp.getString("notaMaxima", "7"));
                            double notaMinima = Double.parseDouble(sp.getString("notaMinima", "1"));
                            double notaAprobacion = Double.parseDouble(sp.getString("notaAprobacion", "4"));

                            double rango = punt_total - pt_base;

                            // Passing threshold in points above the base, rounded to a whole
                            // number. For example total 100, base 0, exigencia 60 gives 0.6·100 =
                            // 60.00000000000001, which rounds to 60.
                            double puntajeLimite = redondearDecimales(por_exig / 100 * rango, 0);


                            //OBTENER NUMERO DE DECIMALES POR DEFECTO

                            DecimalFormat formatNota;

                            // The same "decimales" value sets the rounding precision below, so the
                            // shown digits match the rounded grade; three decimals use a smaller
                            // text size to fit.
                            switch (sp.getInt("decimales", 1)) {
                                case 0:
                                    //FORMATO
                                    formatNota = new DecimalFormat("#");
                                    //Tamaño de texto
                                    resultado.setTextSize(110);
                                    break;
                                case 1:
                                    //FORMATO
                                    formatNota = new DecimalFormat("#.0");
                                    //Tamaño de texto
                                    resultado.setTextSize(110);
                                    break;
                                case 2:
                                    //FORMATO
                                    formatNota = new DecimalFormat("#.00");
                                    //Tamaño de texto
                                    resultado.setTextSize(110);
                                    break;
                                case 3:
                                    //FORMATO
                                    formatNota = new DecimalFormat("#.000");
                                    //Tamaño de texto
                                    resultado.setTextSize(90);
                                    break;
                                default:
                                    formatNota = new DecimalFormat("#.0");
                                    //Tamaño de texto
                                    resultado.setTextSize(110);
                                    break;

                            }
                            //Hacer visible el resultado
                            resultado.setVisibility(View.VISIBLE);

                            //Fromula para Calcular la nota


                            if ((punt_obtenido - pt_base) > puntajeLimite) {

                                //Nota con mas de 4,0 ~ Nota Aprobacion
                                double nota = notaAprobacion + ((punt_obtenido - pt_base - puntajeLimite) * (notaMaxima - notaAprobacion) / (rango - puntajeLimite));

                                // Upper segment: maps the points above the threshold onto passing
                                // grade..maximum. With defaults, total 100, base 0, exigencia 60
                                // and 80 points: 4 + 20·3/40 = 5.5. The branch only runs when
                                // obtained minus base exceeds puntajeLimite and is at most rango,
                                // so the divisor is positive.
                                double result_round;

                                // "aproximacion" picks rounding to nearest (the default) or
                                // truncation, both at "decimales" places.
                                if (sp.getBoolean("aproximacion", true)) {
                                    result_round = redondearDecimales(nota, sp.getInt("decimales", 1));
                                } else {
                                    result_round = redondearDecimalesAbajo(nota, sp.getInt("decimales", 1));
                                }

                                //Agregar color azul si es mayor o igual a 4
                                resultado.setTextColor(Color.BLUE);

                                resultado.setText(formatNota.format(result_round));


                            } else if ((punt_obtenido - pt_base) < puntajeLimite) {
                                //Nota con menos de 4,0 ~ Nota Aprobacion

                                double nota = notaMinima + ((punt_obtenido - pt_base) * (notaAprobacion - notaMinima) / puntajeLimite);

                                // Lower segment: maps 0..puntajeLimite onto minimum..passing
                                // grade. With the same setup and 30 points: 1 + 30·3/60 = 2.5,
                                // shown red. puntajeLimite is positive here, since obtained minus
                                // base is at least 0 and below it.
                                double result_round;

                                if (sp.getBoolean("aproximacion", true)) {
                                    result_round = redondearDecimales(nota, sp.getInt("decimales", 1));
                                } else {
                                    result_round = redondearDecimalesAbajo(nota, sp.getInt("decimales", 1));
                                }

                                // Rounding can lift a grade just under the pass mark up to it, for
                                // example 3.96 rounded to one decimal is 4.0, so the colour is
                                // chosen from the rounded value.
                                if (result_round < notaAprobacion) {
                                    //Agregar color rojo si es menor a 4

                                    resultado.setTextColor(Color.RED);

                                } else {
                                    //Agregar color azul si es mayor o igual a 4
                                    resultado.setTextColor(Color.BLUE);

                                }
                                resultado.setText(formatNota.format(result_round));
                            } else if ((punt_obtenido - pt_base) == puntajeLimite) {
                                //Si la nota es igual al limite de aprobacion ~ Nota Aprobacion
                                resultado.setTextColor(Color.BLUE);
                                // A score exactly on the threshold shows the passing grade itself,
                                // without rounding.
                                resultado.setText(formatNota.format(notaAprobacion));
                            } else {
                                //Si ninguna de las condiciones anteriores se cumplen
                                resultado.setVisibility(View.GONE);
                                // Reached only when none of the three comparisons holds, as when a
                                // value is NaN.
                                Toast.makeText(getContext(), "Error desconocido", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case R.id.punt_escala:

                    // The scale table is only offered for totals below 2500 points; larger totals
                    // get an error message.
                    if (punt_total < 2500) {

                        // Users with the "galleta" flag set skip the interstitial and go straight
                        // to Escala.
                        if (!sp.getBoolean("galleta", false)) {
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            } else {
                                // If the ad has not finished loading, Escala opens at once instead
                                // of waiting for it.
                                Intent intent = new Intent(getContext(), Escala.class);
                                intent.putExtra("punt_base", pt_base);
                                intent.putExtra("Punt_total", punt_total);
                                intent.putExtra("Por_exig", por_exig);
                                startActivity(intent);

                            }

                        } else {
                            Intent intent = new Intent(getContext(), Escala.class);
                            intent.putExtra("punt_base", pt_base);
                            intent.putExtra("Punt_total", punt_total);
                            intent.putExtra("Por_exig", por_exig);
                            startActivity(intent);

                        }

                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.error_puntaje_alto), Toast.LENGTH_LONG).show();
                    }

                    break;

            }
        }
    }

    /**
     * Rounds half up to the given number of decimals. floor keeps the fraction in [0, 1) for
     * negative numbers too. The fraction is first rounded to six places more than the decimals,
     * which absorbs binary error. For example, 1.15 is stored just below 1.15: a single step would
     * round 1.4999… down to 1.1, while the two steps give 1.2, and 3.449 stays 3.4. With
     * decimal = 0 this rounds to a whole number, so 36.5 becomes 37.
     */
    public double redondearDecimales(double numero, int decimal) {

        double entero = Math.floor(numero);
        double decimalT = (numero - entero);
        // Math.round returns a long; the fraction is below 1, so even with decimal = 6, as
        // redondearDecimalesAbajo calls it, the scaled value stays under 1e12.
        decimalT = Math.round(decimalT * Math.pow(10, decimal) * 1e6);
        decimalT = Math.round(decimalT / 1e6);
        decimalT = decimalT / (Math.pow(10, decimal));

        // If the fraction rounds up to a whole unit it carries into the integer part, for example
        // 2.96 with one decimal gives 2 + 1.0 = 3.0.
        return entero + decimalT;
    }

    /**
     * Truncates to the given number of decimals. The scaled fraction is rounded at six places
     * before the floor so that float error cannot drop a digit. For example, 2.3 scales to about
     * 2.9999999999999982, which is brought back to 3, so the result stays 2.3. In the same way
     * 5.58 becomes 5.5, and 36.5 with decimal = 0 becomes 36.
     */
    public double redondearDecimalesAbajo(double numero, int decimal) {
        double entero = Math.floor(numero);
        double decimalT = (numero - entero);

        decimalT = decimalT * Math.pow(10, decimal);
        // The fraction was scaled first, so six decimals here act on digits beyond the requested
        // precision and leave the kept digits unchanged.
        decimalT = redondearDecimales(decimalT, 6);
        decimalT = Math.floor(decimalT);
        decimalT = decimalT / (Math.pow(10, decimal));

        // For negative input the result is truncated toward minus infinity, for example -1.25 with
        // one decimal gives -2 + 0.7 = -1.3.
        return entero + decimalT;
    }

}
