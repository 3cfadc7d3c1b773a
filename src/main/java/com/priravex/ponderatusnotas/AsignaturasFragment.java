/*
 * Lists the subjects of one year and period from the local SQLite store, with an action-bar
 * spinner to switch between year/period pairs. listarUltimoAno picks the latest pair when the view
 * is created and on every resume, and listarAnoAsignaturas rebuilds datos through
 * listarAsignaturas, which also makes sure each subject has a settings row and adds up its note
 * weights. The options menu adds subjects, shows help, and imports or exports the whole database
 * file as a backup after a storage permission check. A long press starts an action mode whose edit
 * and delete dialogs read CurrentPosition and CurrentView, and a tap opens VistaAsignatura,
 * sometimes behind an interstitial ad. After any change both the list and the spinner are
 * reloaded.
 */
package com.priravex.ponderatusnotas;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.priravex.ponderatusnotas.models.AjustesModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Acts as its own listener for three events: a spinner selection switches the year/period, a row
 * tap opens the subject, and a row long press starts the edit/delete action mode.
 */
public class AsignaturasFragment extends Fragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView listViewAsignaturas;
    private DataBaseManager db;
    private Dialog dialogAgregar;
    private Cursor cursorAsignatura;
    private Cursor cursorNotas;
    private TextView informacion;
    /**
     * Holds the latest year/period query only while listarUltimoAno reads it, and is closed there.
     */
    private Cursor cursorAnoActual;
    /**
     * Year and period now on screen. Both stay null until something is listed, which
     * agregarAsignatura checks so it can adopt the first subject's values.
     */
    private String SelectAno;
    private String SelectPeriodo;
    private Cursor cursorAno;
    private ArrayList<ClaseAsignaturas> datos;
    private View CurrentView;
    /**
     * Set by onItemLongClick and read by dialogEliminar and dialogEditar to find the subject in
     * datos, so they depend on datos not being rebuilt in between.
     */
    private int CurrentPosition;
    /**
     * Only exists once onCreateOptionsMenu has run, so listarAnos must not be called before the
     * menu is inflated.
     */
    private Spinner spinnerAno;
    /**
     * Non-null while the edit/delete mode is open. onItemClick and onItemLongClick use it to
     * decide between ending the mode and acting on the row.
     */
    private ActionMode mActionMode;
    private SharedPreferences sp;
    private double maximo;
    private double minimo;
    private double aprobacion;
    private double aprobacionExamen;
    /**
     * Chosen by the import dialog's buttons: true sends comprobarPermisos to the file picker,
     * false to the fixed backup path.
     */
    private boolean manual;
    private InterstitialAd mInterstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View asignatura = inflater.inflate(R.layout.fragment_asignaturas, container, false);
        setHasOptionsMenu(true);
        // Initializes the ads SDK with the app id from resources before the interstitial below is
        // created.
        MobileAds.initialize(getContext(),getResources().getString(R.string.admob));

        ((Home) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_asignaturas);

        dialogAgregar = new Dialog(getContext(), R.style.AppTheme_Dialog);
        datos = new ArrayList<ClaseAsignaturas>();
        // All grade defaults in this class come from this private preferences file. Values are
        // stored as strings and parsed to doubles.
        sp = getContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        maximo = Double.parseDouble(sp.getString("notaMaxima", "7"));
        minimo = Double.parseDouble(sp.getString("notaMinima", "1"));
        aprobacion = Double.parseDouble(sp.getString("notaAprobacion", "4"));
        // When no exam threshold is stored, the pass grade is the fallback. With notaAprobacion
        // "4" the fallback string is "4.0", which parses to 4.0.
        aprobacionExamen = Double.parseDouble(sp.getString("aprobacionExamen", aprobacion + ""));
        listViewAsignaturas = asignatura.findViewById(R.id.asignaturaLista);
        informacion = asignatura.findViewById(R.id.asignatura_agrega_mas);
        db = new DataBaseManager(getContext());

        // Fills the list now. onResume calls it again, so on first display the query runs twice.
        listarUltimoAno();
        // One interstitial is requested per view creation. onItemClick only shows it if it has
        // finished loading by then.
        mInterstitialAd= new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_intersitial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        return asignatura;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to this screen so that changes made in VistaAsignatura show up
        // in the list.
        listarUltimoAno();
    }

    /**
     * Lists the most recent year/period stored, or shows only the hint text when there is none.
     */
    private void listarUltimoAno() {
        // The cursor's column 0 is the year and column 1 the period. Only the first row is used.
        cursorAnoActual = db.obtenerUltimoAnoAsignatura();
        if (cursorAnoActual.moveToFirst()) {
            SelectAno = cursorAnoActual.getString(0);
            SelectPeriodo = cursorAnoActual.getString(1);
            listarAnoAsignaturas(SelectAno, SelectPeriodo);
        } else {
            // With no subjects stored, the hint text is the only content. The list stays as the
            // layout left it.
            informacion.setVisibility(View.VISIBLE);
        }
        cursorAnoActual.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_lista_asignatura, menu);
        // The spinner lives inside the menu item's action view, so it can only be filled here,
        // after inflation.
        spinnerAno = (Spinner) menu.findItem(R.id.action_spinner_ano).getActionView();
        listarAnos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle menuitem selection
        switch (item.getItemId()) {

            case R.id.action_add:
                agregarAsignatura();

                break;
            case R.id.action_help4:
                AlertDialog dialogo = new AlertDialog.Builder(getContext()).create();
                dialogo.setTitle(getString(R.string.ayuda));
                dialogo.setMessage(getString(R.string.lista_asignatura_ayuda));
                dialogo.show();
                break;
            // Import offers two routes that share the permission check: a manual file pick or the
            // fixed backup path. The neutral button just closes the dialog.
            case R.id.action_as_importar:
                AlertDialog.Builder mensaje = new AlertDialog.Builder(getContext());
                mensaje.setTitle(getResources().getString(R.string.database_importar))
                        .setMessage(getResources().getString(R.string.database_mensaje_importacion))
                        .setPositiveButton(getResources().getString(R.string.database_manual), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                manual = true;
                                comprobarPermisos();

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.database_auto), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                manual = false;
                                comprobarPermisos();

                            }
                        })
                        .setNeutralButton(getResources().getString(R.string.database_cancelar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog dialog = mensaje.create();
                dialog.show();
                break;
            case R.id.action_as_exportar:
                // From API 23 the write permission is checked at runtime. If it is missing, only
                // the request is made and the export does not run in this call.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Log.v("Permisos", "Permission is granted");
                        exportDB();
                    } else {

                        Log.v("Permisos", "Permission is revoked");
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                } else { //permission is automatically granted on sdk<23 upon installation
                    exportDB();
                    Log.v("Permisos", "Permission is granted");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds datos from scratch for one year and period and gives the ListView a new adapter. It
     * is called from the spinner, on resume, after import and after each add, edit or delete.
     */
    public void listarAnoAsignaturas(final String ano, final String periodo) {
        // Clearing first keeps rows from a previously shown year/period out of the new list.
        datos.clear();
        cursorAsignatura = db.obtenerAnoAsignatura(ano, periodo);
        if (cursorAsignatura.moveToFirst()) {
            // Cursor columns used: 0 id, 1 name, 2 average, 3 exam, 5 message, 8 total weight.
            this.listarAsignaturas(
                    cursorAsignatura.getString(1),//Nombre
                    cursorAsignatura.getInt(0),//Id
                    cursorAsignatura.getString(2),//Promedio
                    cursorAsignatura.getString(3),//Examen
                    cursorAsignatura.getString(5),//Mensaje
                    ano,
                    cursorAsignatura.getDouble(8)//Peso total
            );
            while (cursorAsignatura.moveToNext()) {
                this.listarAsignaturas(
                        cursorAsignatura.getString(1),
                        cursorAsignatura.getInt(0),
                        cursorAsignatura.getString(2),
                        cursorAsignatura.getString(3),
                        cursorAsignatura.getString(5),
                        ano,
                        cursorAsignatura.getDouble(8)
                );
            }
            // The adapter is only created when at least one row exists. Otherwise the old adapter
            // stays attached but the list is hidden below.
            AdaptadorAsignaturas adaptadorLista = new AdaptadorAsignaturas(getContext(), datos);
            listViewAsignaturas.setAdapter(adaptadorLista);
            listViewAsignaturas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listViewAsignaturas.setOnItemClickListener(this);
            listViewAsignaturas.setOnItemLongClickListener(this);
            listViewAsignaturas.setVisibility(View.VISIBLE);
            informacion.setVisibility(View.GONE);
        } else {
            // An empty year/period hides the list and shows the hint instead.
            listViewAsignaturas.setVisibility(View.GONE);
            informacion.setVisibility(View.VISIBLE);
        }
        cursorAsignatura.close();


    }

    /**
     * Builds the spinner entries as "period/year", column 1 then column 0, which is the format
     * onItemSelected splits apart.
     */
    public void listarAnos() {
        cursorAno = db.obtenerAnoAsignatura();
        ArrayList<String> listaAnos = new ArrayList<String>();

        // With no rows, the spinner keeps whatever adapter it had and gets no listener.
        if (cursorAno.moveToFirst()) {
            listaAnos.add(cursorAno.getString(1) + "/" + cursorAno.getString(0));
            while (cursorAno.moveToNext()) {
                listaAnos.add(cursorAno.getString(1) + "/" + cursorAno.getString(0));
            }

            ArrayAdapter<String> adapterAno = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, listaAnos);
            spinnerAno.setAdapter(adapterAno);

            // From here on, each spinner selection calls onItemSelected, which overwrites
            // SelectAno and SelectPeriodo and relists.
            spinnerAno.setOnItemSelectedListener(this);
        }
        cursorAno.close();
    }

    /**
     * Reads manual, which the import dialog sets just before calling, to choose between the picker
     * and the fixed-path import. Without the permission it only sends the request and imports
     * nothing.
     */
    public void comprobarPermisos() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("Permisos", "Permission is granted");
                if (manual) {
                    intentArchivos();
                } else {
                    importDB();
                }
            } else {
                Log.v("Permisos", "Permission is revoked");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            if (manual) {
                intentArchivos();
            } else {
                importDB();
            }
            Log.v("Permisos", "Permission is granted");
        }
    }

    /**
     * Builds a generic text/plain picker intent and a file-manager-specific action that accepts
     * any type.
     */
    public void intentArchivos() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent miIntent = new Intent("com.sec.android.app.myfiles.ACTION_GET_CONTENT");
        miIntent.putExtra("CONTENT_TYPE", "*/*");
        miIntent.addCategory(Intent.CATEGORY_OPENABLE);

        PackageManager packageManager = getContext().getPackageManager();
        // If some activity handles the specific action, that action leads the chooser and the
        // generic picker is added as an extra option. Otherwise only the generic picker is
        // offered. Both use request code 1, which onActivityResult matches.
        if (packageManager.resolveActivity(miIntent, 0) != null) {
            Intent chooser = Intent.createChooser(miIntent, "Open file");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
            startActivityForResult(chooser, 1);
        } else {
            Intent chooser = Intent.createChooser(intent, "Choose File");
            startActivityForResult(chooser, 1);
        }
    }

    /**
     * The picked file of intentArchivos goes to the manual import.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK triggers an import. A cancelled pick does nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The path component of the returned URI is used directly as a file path.
            importDB(data.getData().getPath());
        }
    }

    private void importDB() {
        try {
            // Same fixed location that exportDB writes to, so an automatic import restores the
            // last export.
            String origenArchivo = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PonderaTusNotas/backups/ptn.backup";
            // The copy goes straight onto the live database file under the name
            // "Asignaturas.sqlite".
            File dataArchivo = getContext().getDatabasePath("Asignaturas.sqlite");
            File archivo = new File(origenArchivo);
            FileChannel src = new FileInputStream(archivo).getChannel();
            FileChannel dst = new FileOutputStream(dataArchivo).getChannel();
            // Overwrites the app's database file byte for byte with the backup, then lists its
            // most recent year/period and refills the year/period spinner.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            Toast.makeText(getContext(), getResources().getString(R.string.database_exito_importacion), Toast.LENGTH_LONG).show();
            // Relisting both the list and the spinner makes the screen show the imported data
            // instead of the old state.
            listarUltimoAno();
            listarAnos();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getResources().getString(R.string.database_error_importar), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Manual import: the same overwrite as the fixed-path import, but the source comes from the
     * picked file.
     */
    private void importDB(String path) {
        try {
            File dataArchivo = getContext().getDatabasePath("Asignaturas.sqlite");
            File archivo = new File(path);
            // Only a file named exactly "ptn.backup" is accepted, whatever folder it is in. Any
            // other name gets a naming error toast and nothing is copied.
            if (archivo.getName().equals("ptn.backup")) {
                FileChannel src = new FileInputStream(archivo).getChannel();
                FileChannel dst = new FileOutputStream(dataArchivo).getChannel();
                // A FileOutputStream opened without append truncates the target, so the database
                // becomes exactly the backup's bytes.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Toast.makeText(getContext(), getResources().getString(R.string.database_exito_importacion), Toast.LENGTH_LONG).show();
                listarUltimoAno();
                listarAnos();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.database_error_nombres), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getResources().getString(R.string.database_error_importar), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the database file to the backups folder, replacing any earlier "ptn.backup" there.
     */
    private void exportDB() {
        try {
            String destino = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PonderaTusNotas/backups";
            File dataArchivo = getContext().getDatabasePath("Asignaturas.sqlite");
            File directorio = new File(destino);
            // Creates the folder chain on the first export so that the output stream can open the
            // file.
            if (!directorio.exists()) {
                directorio.mkdirs();
            }

            File archivo = new File(directorio, "ptn.backup");
            FileChannel src = new FileInputStream(dataArchivo).getChannel();
            FileChannel dst = new FileOutputStream(archivo).getChannel();
            // Transfers the full length of the source file in one call.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            Toast.makeText(getContext(), getResources().getString(R.string.database_exito_exportacion), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getResources().getString(R.string.database_error_exportar), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The shared dialog gets its layout again on every call, so add and edit each start with fresh
     * fields and a fresh button listener.
     */
    public void agregarAsignatura() {
        dialogAgregar.setContentView(R.layout.form_asignatura);
        final EditText nombre = dialogAgregar.findViewById(R.id.in_as_nombre);
        final EditText ano = dialogAgregar.findViewById(R.id.in_as_ano);
        final EditText periodo = dialogAgregar.findViewById(R.id.in_as_periodo);
        final Button boton = dialogAgregar.findViewById(R.id.asignatura_insertar);
        boton.setText(getResources().getString(R.string.asignatura_agregar));
        dialogAgregar.show();

        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three fields must be non-empty. Otherwise a toast appears and the dialog
                // stays open for correction.
                if (!nombre.getText().toString().isEmpty() && !ano.getText().toString().isEmpty() && !periodo.getText().toString().isEmpty()) {
                    // New subjects are created without an average.
                    db.insertarAsignatura(nombre.getText().toString(), null, ano.getText().toString(), periodo.getText().toString());

                    // The screen is only refreshed if the store returns a latest subject row.
                    if (db.obtenerUltimaAsignatura().moveToFirst()) {
                        // Only fills the shown year/period when nothing was shown before. A
                        // subject added to a different year/period while another is shown appears
                        // only in the spinner, not in the current list.
                        if (SelectAno == null) {
                            SelectAno = ano.getText().toString();
                        }
                        if (SelectPeriodo == null) {
                            SelectPeriodo = periodo.getText().toString();
                        }
                        listarAnoAsignaturas(SelectAno, SelectPeriodo);
                        listarAnos();
                    }
                    // The hint is hidden even when the refresh above was skipped.
                    informacion.setVisibility(View.GONE);
                    dialogAgregar.dismiss();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.asignatura_error_titulo_vacio), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds one list row. It first loads the subject's settings, creating a default settings row
     * when none exists, then sums the weights of its notes.
     */
    public void listarAsignaturas(String nombre, int id, String promedio, String examen, String mensaje, String ano, double pesoTotal) {
        AjustesModel asignaturaAjuste;
        // Accumulates column 1 of each note row, for example weights 30, 30 and 40 give 100.
        double ponderacion = 0;

        Cursor cursorAjustes = db.obtenerAjustes(String.valueOf(id));
        if (cursorAjustes.moveToFirst()) {
            asignaturaAjuste = new AjustesModel(
                    cursorAjustes.getString(0),//id_ajuste
                    cursorAjustes.getString(1),//idAsignatura
                    cursorAjustes.getString(2),//tipo
                    cursorAjustes.getDouble(3),//max
                    cursorAjustes.getDouble(4),//min
                    cursorAjustes.getDouble(5),//aprobacion
                    cursorAjustes.getInt(6),//decimales
                    cursorAjustes.getDouble(7),//aproexamen
                    cursorAjustes.getInt(8) == 1,//notamanual
                    cursorAjustes.getInt(9) == 1//aproximacion
            );
        } else {
            // Arguments in store order: subject id, type "ponderado", max, min, pass grade,
            // decimals, exam pass grade, manual flag "0", and rounding as "1" or "0". The values
            // are the app-wide preference defaults.
            db.insertarAjustes(
                    String.valueOf(id),
                    "ponderado",
                    sp.getString("notaMaxima", "7"),
                    sp.getString("notaMinima", "1"),
                    sp.getString("notaAprobacion", "4"),
                    String.valueOf(sp.getInt("decimales", 1)),
                    sp.getString("aprobacionExamen", aprobacion + ""),
                    "0",
                    (sp.getBoolean("aproximacion", true)) ? "1" : "0"
            );
            // Reads the row back so that the model carries the id the store assigned.
            Cursor cursorAjustes2 = db.obtenerAjustes(String.valueOf(id));
            if (cursorAjustes2.moveToFirst()) {
                asignaturaAjuste = new AjustesModel(
                        cursorAjustes2.getString(0),//id_ajuste
                        cursorAjustes2.getString(1),//idAsignatura
                        cursorAjustes2.getString(2),//tipo
                        cursorAjustes2.getDouble(3),//max
                        cursorAjustes2.getDouble(4),//min
                        cursorAjustes2.getDouble(5),//aprobacion
                        cursorAjustes2.getInt(6),//decimales
                        cursorAjustes2.getDouble(7),//aproexamen
                        cursorAjustes2.getInt(8) == 1,//notamanual
                        cursorAjustes2.getInt(9) == 1//aproximacion
                );
            } else {
                // If the inserted row still cannot be read, the row gets an in-memory model with
                // id "-1" and the same preference defaults. Nothing is written for it.
                asignaturaAjuste = new AjustesModel(
                        "-1",
                        String.valueOf(id),
                        "ponderado",
                        Double.parseDouble(sp.getString("notaMaxima", "7")),
                        Double.parseDouble(sp.getString("notaMinima", "1")),
                        Double.parseDouble(sp.getString("notaAprobacion", "4")),
                        sp.getInt("decimales", 1),
                        Double.parseDouble(sp.getString("aprobacionExamen", aprobacion + "")),
                        false,
                        sp.getBoolean("aproximacion", true)
                );
            }
            cursorAjustes2.close();
        }
        cursorAjustes.close();
        // Only the "ponderado" and "creditos" types take their weight from the notes.
        if (asignaturaAjuste.getTipo().equals("ponderado") || asignaturaAjuste.getTipo().equals("creditos")) {
            cursorNotas = db.obtenerNotas(String.valueOf(id));
            if (cursorNotas.moveToFirst()) {
                ponderacion += cursorNotas.getDouble(1);
                while (cursorNotas.moveToNext()) {
                    ponderacion += cursorNotas.getDouble(1);
                }
            }
            cursorNotas.close();
        } else {
            // Any other type counts as a fixed 100.
            ponderacion = 100;
        }

        // The row carries both the summed note weights and the subject's own total weight from
        // column 8 of the subject query.
        datos.add(new ClaseAsignaturas(id, nombre, ano, promedio, examen, mensaje, ponderacion, pesoTotal, asignaturaAjuste));
    }

    public void dialogEliminar() {
        // The id is taken when the dialog is built, so the confirm button deletes that subject
        // even if the selection changes later.
        final String idAsignatura = String.valueOf(datos.get(CurrentPosition).getId());
        DialogInterface.OnClickListener dialogo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings, the subject and its notes are all removed by the same
                        // subject id.
                        db.eliminarAjustes(idAsignatura);
                        db.eliminarAsignatura(idAsignatura);
                        db.eliminarNotas(idAsignatura);
                        // Ending the action mode also resets the highlighted row and unlocks the
                        // drawer through onDestroyActionMode.
                        mActionMode.finish();
                        listarAnoAsignaturas(SelectAno, SelectPeriodo);
                        listarAnos();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.asignatura_mensaje_eliminar))
                .setPositiveButton(getResources().getString(R.string.asignatura_si), dialogo)
                .setNegativeButton(getResources().getString(R.string.asignatura_no), dialogo)
                .show();
    }

    /**
     * Reuses the add form in edit mode. Year and period are prefilled from the shown selection,
     * which every listed subject shares.
     */
    public void dialogEditar() {
        dialogAgregar.setContentView(R.layout.form_asignatura);
        final EditText nombre = dialogAgregar.findViewById(R.id.in_as_nombre);
        final EditText ano = dialogAgregar.findViewById(R.id.in_as_ano);
        final EditText periodo = dialogAgregar.findViewById(R.id.in_as_periodo);
        final Button boton = dialogAgregar.findViewById(R.id.asignatura_insertar);
        boton.setText(getResources().getString(R.string.asignatura_modificar_a));

        nombre.setText(datos.get(CurrentPosition).getNombre());
        ano.setText(SelectAno);
        periodo.setText(SelectPeriodo);
        dialogAgregar.show();

        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!nombre.getText().toString().isEmpty() && !ano.getText().toString().isEmpty() && !periodo.getText().toString().isEmpty()) {
                    String wNombre = nombre.getText().toString();
                    String wId = String.valueOf(datos.get(CurrentPosition).getId());
                    // A subject moved to another year or period leaves the current list after the
                    // relist below and appears under its new spinner entry.
                    db.modificarAsignatura(wId, wNombre, ano.getText().toString(), periodo.getText().toString());
                    mActionMode.finish();
                    listarAnoAsignaturas(SelectAno, SelectPeriodo);
                    listarAnos();
                    dialogAgregar.dismiss();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.asignatura_error_titulo_vacio), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Drives the long-press mode. Starting it locks the navigation drawer in onItemLongClick, and
     * every exit path goes through onDestroyActionMode, which undoes the highlight and the lock.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_listview_asignaturas, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The menu does not change between showings, so nothing needs refreshing.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete_listview_asignatura:
                    dialogEliminar();
                    return true;
                case R.id.action_edit_listview_asignatura:
                    dialogEditar();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long press start a new mode.
            mActionMode = null;
            // Restores the row that onItemLongClick highlighted. This needs CurrentView to still
            // be the long-pressed row.
            CurrentView.setBackgroundColor(Color.parseColor("#99ffffff"));
            ((Home) getActivity()).unlockDrawerNav();
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = parent.getItemAtPosition(position).toString();
        // Splits at the first "/": an entry "P/A" gives period "P" and year "A", reversing how
        // listarAnos joined them.
        SelectPeriodo = item.substring(0, item.indexOf("/"));
        SelectAno = item.substring(item.indexOf("/") + 1);
        listarAnoAsignaturas(SelectAno, SelectPeriodo);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the action mode is open, a tap only closes it and does not open the subject.
        if (mActionMode != null) {
            mActionMode.finish();
        } else {
            // Captured now so that the ad listener opens the tapped subject even if datos is
            // refilled before the ad closes.
            final int idAsignatura = datos.get(position).getId();
            // An ad is only considered when the "galleta" preference is false.
            if (!sp.getBoolean("galleta", false)) {
                // If the ad is ready, the subject opens after the ad closes. Otherwise it opens
                // right away.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent intent = new Intent(getContext(), VistaAsignatura.class);
                            intent.putExtra("idAsignatura", idAsignatura);
                            startActivity(intent);
                        }
                    });
                    mInterstitialAd.show();
                } else {
                    Intent intent = new Intent(getContext(), VistaAsignatura.class);
                    intent.putExtra("idAsignatura", datos.get(position).getId());
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(getContext(), VistaAsignatura.class);
                intent.putExtra("idAsignatura", datos.get(position).getId());
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false while a mode is already open, so only one row can be selected at a time.
        if (mActionMode != null) {
            return false;
        }
        // The position and view saved here are what the edit/delete dialogs and
        // onDestroyActionMode work on.
        CurrentPosition = position;
        CurrentView = view;
        view.setBackgroundColor(Color.parseColor("#e0e0e0"));
        // Started from the activity with the callback above. Its menu items lead to dialogEliminar
        // and dialogEditar.
        mActionMode = getActivity().startActionMode(mActionModeCallback);
        ((Home) getActivity()).lockDrawerNav();
        return true;
    }
}
