/*
 * Builds one list row per subject, showing its name, a coloured square, a status message and a
 * progress bar. getView reads a subject and its settings model, then picks the square's colour and
 * text from the stored average: green when the average reaches the pass mark, a red shade when it
 * falls short, and blue with the name's initial when there is no average. The adapter keeps the
 * caller's list and indexes it directly by position.
 */
package com.priravex.ponderatusnotas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class AdaptadorAsignaturas extends BaseAdapter {
    Context context;
    List<ClaseAsignaturas> asignaturas;
    public AdaptadorAsignaturas(Context context, List<ClaseAsignaturas> asignaturas){
        this.context=context;
        this.asignaturas=asignaturas;
    }
    @Override
    public int getCount() {
        return asignaturas.size();
    }
    @Override
    public Object getItem(int position) {
        return asignaturas.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The row id is the subject's own id, not its position in the list.
        return asignaturas.get(position).getId();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vista = LayoutInflater.from(context).inflate(R.layout.asignaturas_listview, null);
        TextView cuadroColor = vista.findViewById(R.id.iconViewAsignatura);
        TextView titulo = vista.findViewById(R.id.listTituloAsignatura);
        TextView mensaje = vista.findViewById(R.id.listMensajeAsignatura);
        ProgressBar progreso = vista.findViewById(R.id.progressBarAsignatura);

        titulo.setText(asignaturas.get(position).getNombre());

        String promedio=asignaturas.get(position).getPromedio();
        String men=asignaturas.get(position).getMensaje();
        double apro=asignaturas.get(position).getAjustesModel().getAprobacion();
        double aproExa=asignaturas.get(position).getAjustesModel().getAprobacionExamen();
        boolean ponderaExamen=asignaturas.get(position).getAjustesModel().isExamen();

        if(promedio!=null){

            // Commas become periods so that parseDouble accepts averages like "6,5", which parse
            // as 6.5.
            promedio=promedio.replace(",",".");
            double notaPromedio=Double.parseDouble(promedio);

            // Without exam weighting, the general pass mark applies: with apro 4.0, an average of
            // "3,8" gives 3.8 and takes the red branch.
            if(ponderaExamen==false){

                if(notaPromedio>=apro){
                    cuadroColor.setBackgroundColor(Color.parseColor("#00c853"));

                }else{

                    if (men!=null){
                        // A failing subject gets the soft red unless its message equals one of
                        // these three string resources, which get the strong red.
                        if (!(men.equals(context.getResources().getString(R.string.error_por_menor))||men.equals(context.getResources().getString(R.string.triste_realidad))||men.equals(context.getResources().getString(R.string.asignatura_nologrado)))){
                            cuadroColor.setBackgroundColor(Color.parseColor("#e96966"));//rojo suave
                        }else {
                            cuadroColor.setBackgroundColor(Color.parseColor("#e53935"));
                        }
                    }else{
                        cuadroColor.setBackgroundColor(Color.parseColor("#e53935"));
                    }

                }
            }else{
                //En caso de usar ponderación de examen
                if(notaPromedio>=aproExa){
                    cuadroColor.setBackgroundColor(Color.parseColor("#00c853"));
                }else{
                    cuadroColor.setBackgroundColor(Color.parseColor("#e53935"));
                }
                // Exam-weighted subjects are judged against the exam pass mark and marked with "
                // (E)" after the name.
                titulo.setText(titulo.getText()+" (E)");

            }

            mensaje.setText(asignaturas.get(position).getMensaje());
            // The square shows the normalised text with a period, not the stored comma form.
            cuadroColor.setText(promedio);
        }else{
            cuadroColor.setBackgroundColor(Color.parseColor("#1976d2"));//Azul.
            mensaje.setText(context.getResources().getString(R.string.asignaturas_sin_notas));
            cuadroColor.setText(asignaturas.get(position).getNombre().substring(0,1).toUpperCase());
        }

        try {
            // Casting to int truncates, so a total weight of 99.9 gives a maximum of 99; any
            // exception here hides the bar instead.
            progreso.setMax((int) (asignaturas.get(position).getPesoTotal()));
            progreso.setProgress((int) (asignaturas.get(position).getPorcentaje()));
        }catch (Exception e){
            progreso.setVisibility(View.GONE);
        }

        return vista;
    }
}
