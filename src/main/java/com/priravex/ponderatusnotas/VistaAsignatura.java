/*
 * Shows one subject's grades as editable rows and computes its average in one of three modes:
 * weighted by percentage, plain mean, or weighted by credits. It can also blend in a final exam,
 * and it stores the notes, average and result message through DataBaseManager. onCreate loads the
 * settings first, then the saved notes and average, and only then attaches listeners. Every
 * calculation reads the parallel vectors notas, porcentajes and dinamicos, whose length is kept in
 * cant. A successful calculation refreshes a share card, which the share menu draws, saves as a
 * PNG and sends.
 */
package com.priravex.ponderatusnotas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.priravex.ponderatusnotas.dialogs.DialogAjustes;
import com.priravex.ponderatusnotas.models.AjustesModel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Acts as its own click, checked-change and Firebase value listener, so the buttons, the mode
 * radio buttons and the premium lookup all call back into methods of this one activity.
 */
public class VistaAsignatura extends AppCompatActivity implements View.OnClickListener, ValueEventListener, CompoundButton.OnCheckedChangeListener {
    //ADMOB
    private AdView mAdView;

    /**
     * Name, year and period come from cursorAsignatura columns 0, 5 and 6 and are replaced by the
     * edit dialog. mensajeActual is the result text shown under the average, saved with it and
     * copied to the share card, or null when there is none.
     */
    private String nomAsignatura, SelectAno, SelectPeriodo, mensajeActual;
    /**
     * One editor is created in onCreate and reused by updateUI and onDataChange, each of which
     * finishes with apply.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private Button guardar, agregar, quitar;
    private ImageButton btnAVA_Ajustes;
    /**
     * The three mode buttons decide both whether the second column is visible and which
     * calculation the save button runs. rdbAVA_ExamenFinal works as an on/off switch for the exam
     * section.
     */
    private RadioButton rdbAVA_Ponderado, rdbAVA_Simple, rdbAVA_Creditos, rdbAVA_ExamenFinal;
    private TextView lblAVA_Porcentajes;
    private LinearLayout layAVA_ExamenFinal, layAVA_Creditos;
    private EditText txtAVA_TotalCreditos;
    /**
     * cant counts the grade rows on screen and must equal the size of notas, porcentajes and
     * dinamicos. It starts at 0, grows once per extra saved row in cargarNotas and once for the
     * fixed first row at the end of onCreate.
     */
    private int IDasignatura, cant = 0;
    private DataBaseManager db;
    /**
     * suma is the working total shared by all three calculations and reset at the start of each;
     * promedioGeneral keeps the last average for the share card.
     */
    private double suma, porcentaje, promedioGeneral;
    private TextView tv, esperanza;
    private LinearLayout layout, nuevo, resultado, linearLayoutCompartir, espacioAnuncio;
    private EditText examen, porcExamen, nota1, porc1;
    /**
     * Parallel lists indexed by row. Index 0 is the fixed first row (nota1, porc1 and their
     * container layout), and later entries are rows added at run time. In credits mode the second
     * field of each row holds credits rather than a percentage.
     */
    Vector<EditText> notas = new Vector<EditText>();
    Vector<EditText> porcentajes = new Vector<EditText>();
    Vector<LinearLayout> dinamicos = new Vector<LinearLayout>();
    /**
     * cursorNotas is closed as soon as its rows are copied into fields; cursorAsignatura stays
     * open until onDestroy.
     */
    private Cursor cursorAsignatura, cursorNotas;
    /**
     * imagen is the PNG written by saveChart. bitmap is kept in a field so the permission callback
     * can still save the card drawn before the user answered.
     */
    private File imagen;
    private TextView compartirTitulo, compartirNota, compartirMensaje;
    private Bitmap bitmap;
    private Dialog dialogAgregar;
    /**
     * True once this subject has stored notes. A save then deletes the old rows before inserting,
     * and while it is false the share menu refuses to share.
     */
    private boolean hayNotas;
    /**
     * Holds this subject's max, min, pass marks, decimals, rounding, mode and exam flag. Nearly
     * every method reads it, so configuracionInicial must fill it before anything else in onCreate
     * touches it.
     */
    private AjustesModel ajustesModel;

    //Firebase
    private FirebaseAuth mAuth;
    /**
     * Points at the USERS node; updateUI reads USERS/uid/PREMIUM_ACCOUNT below it.
     */
    private DatabaseReference databaseReference;
    private FirebaseDatabase firebaseDatabase;


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vista_asignatura);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The ads SDK is initialized with the id from the admob string resource before the banner
        // further down loads its request.
        MobileAds.initialize(this, getResources().getString(R.string.admob));
        // Created once and reused by the edit menu item, which sets a fresh content view on it
        // each time.
        dialogAgregar = new Dialog(this, R.style.AppTheme_Dialog);

        db = new DataBaseManager(this);

        // Every database call in this class is keyed by this id, passed as a String.
        IDasignatura = getIntent().getExtras().getInt("idAsignatura");
        // cursorAsignatura stays open as a field until onDestroy because cargarLayoutCompartible
        // reads its column 2 later. It is not queried again in this class, so that check sees the
        // exam value as loaded here.
        cursorAsignatura = db.obtenerAsignatura(String.valueOf(IDasignatura));
        // Rows are read in stored order: column 0 is the note, column 1 its percentage or credits.
        cursorNotas = db.obtenerNotas(String.valueOf(IDasignatura));
        // The same private preference file supplies the app-wide grade defaults used by
        // configuracionInicial and the galleta flag read below.
        sp = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sp.edit();

        //Firebase
        mAuth = FirebaseAuth.getInstance();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReference = firebaseDatabase.getReference("USERS");

        guardar = findViewById(R.id.as_guardar);
        agregar = findViewById(R.id.as_agregar);
        quitar = findViewById(R.id.as_quitar);

        btnAVA_Ajustes = findViewById(R.id.btnAVA_Ajustes);
        rdbAVA_Ponderado = findViewById(R.id.rdbAVA_Ponderado);
        rdbAVA_Simple = findViewById(R.id.rdbAVA_Simple);
        rdbAVA_Creditos = findViewById(R.id.rdbAVA_Creditos);
        rdbAVA_ExamenFinal = findViewById(R.id.rdbAVA_ExamenFinal);
        lblAVA_Porcentajes = findViewById(R.id.lblAVA_Porcentajes);
        layAVA_ExamenFinal = findViewById(R.id.layAVA_ExamenFinal);
        layAVA_Creditos = findViewById(R.id.layAVA_Creditos);
        txtAVA_TotalCreditos = findViewById(R.id.txtAVA_TotalCreditos);

        tv = findViewById(R.id.as_finalResult);
        esperanza = findViewById(R.id.as_esperanza);

        layout = findViewById(R.id.as_dinamico);
        resultado = findViewById(R.id.as_resultado);

        examen = findViewById(R.id.as_nota_examen);
        porcExamen = findViewById(R.id.as_porc_examen);
        nota1 = findViewById(R.id.as_nota1);
        porc1 = findViewById(R.id.as_porc1);

        tv.setVisibility(View.GONE);
        esperanza.setVisibility(View.GONE);
        resultado.setVisibility(View.GONE);

        //Variables para compartir
        linearLayoutCompartir = findViewById(R.id.compartirLayout);
        compartirTitulo = findViewById(R.id.compartirTitulo);
        compartirNota = findViewById(R.id.compartirNota);
        compartirMensaje = findViewById(R.id.compartirMensaje);

        //Configura los ajustes de esta asignatura sean los mismos datos que los ajustes generales o los personalizados, si fuera el caso.
        configuracionInicial();

        // Reset before loading, so a subject without a stored message keeps it null, which the
        // share card treats as no message.
        mensajeActual = null;

        //Carga los datos guardados en la asignatura
        if (cursorNotas.moveToFirst()) {
            // The first saved row fills the fixed nota1 and porc1 fields instead of creating a new
            // row, so that pair always stays row 0. Every later row goes through cargarNotas.
            nota1.setText(String.valueOf(cursorNotas.getDouble(0)));
            porc1.setText(String.valueOf(cursorNotas.getDouble(1)));
            // The percentage field is hidden in simple mode, which is why the settings have to be
            // loaded before the notes.
            if (ajustesModel.getTipo().contentEquals("simple")) {
                porc1.setVisibility(View.GONE);
            } else {
                porc1.setVisibility(View.VISIBLE);
            }
            notas.add(nota1);
            porcentajes.add(porc1);
            while (cursorNotas.moveToNext()) {
                cargarNotas(cursorNotas.getDouble(0), cursorNotas.getDouble(1));
            }
            hayNotas = true;
        } else {
            // Even with nothing saved, the empty first pair goes into the vectors, so row 0 always
            // exists for the calculations.
            hayNotas = false;
            notas.add(nota1);
            porcentajes.add(porc1);
        }
        // Nothing reads cursorNotas after this point, so it is closed right away.
        cursorNotas.close();

        // Columns of the subject row as read here: 0 name, 1 saved average, 2 and 3 exam note and
        // weight, 4 message, 5 year, 6 period, 7 total credits.
        if (cursorAsignatura.moveToFirst()) {
            getSupportActionBar().setTitle(cursorAsignatura.getString(0));
            //Si tiene un promedio guardado, se coloca en el textView y se verifica si lo aprobo
            if (cursorAsignatura.getString(1) != null) {
                // A saved average is blue when it reaches the pass mark and red otherwise, the
                // same rule the calculations use. A null column 1 leaves the result area hidden.
                promedioGeneral = cursorAsignatura.getDouble(1);
                tv.setText(String.valueOf(promedioGeneral));
                if (promedioGeneral >= ajustesModel.getAprobacion()) {
                    tv.setTextColor(Color.BLUE);
                    resultado.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setTextColor(Color.RED);
                    resultado.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                }
            }//Verifica si existe un examen final guardado y lo carga en el apartado de examen final
            if (cursorAsignatura.getString(2) != null) {
                // The exam fields receive the stored strings as they are, so they show the same
                // text that agregarExamen last saved.
                examen.setText(cursorAsignatura.getString(2));
                porcExamen.setText(cursorAsignatura.getString(3));
            }
            //Variable para compartir
            nomAsignatura = cursorAsignatura.getString(0);
            //Carga los datos guardados del semestre.
            SelectAno = cursorAsignatura.getString(5);
            SelectPeriodo = cursorAsignatura.getString(6);

            //Verifica y carga el mensaje con el motivacional
            if (cursorAsignatura.getString(4) != null) {
                // A stored message becomes the current one, so the share card repeats the text the
                // last calculation produced.
                mensajeActual = cursorAsignatura.getString(4);
                esperanza.setText(cursorAsignatura.getString(4));
                resultado.setVisibility(View.VISIBLE);
                esperanza.setVisibility(View.VISIBLE);
            } else {
                mensajeActual = null;
            }

            // The total-credits field is filled only in credits mode; in the other modes the
            // stored value is not shown.
            if (ajustesModel.getTipo().equals("creditos")) {
                txtAVA_TotalCreditos.setText(cursorAsignatura.getString(7));
            }

            //Cargar informacion al compartir
            cargarLayoutCompartible();
        }//Muestra el anuncio si el usuario no tiene cuenta premium
        // The ad is always requested. Whether its container shows depends on the galleta flag from
        // an earlier premium lookup, and onStart may change it again once Firebase answers.
        mAdView = findViewById(R.id.adView4);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        espacioAnuncio = findViewById(R.id.layout_adView4);

        if (sp.getBoolean("galleta", false)) {
            espacioAnuncio.setVisibility(View.GONE);
        } else espacioAnuncio.setVisibility(View.VISIBLE);

        // Listeners are attached only after configuracionInicial has set the radio buttons, so
        // those setChecked calls never reach onCheckedChanged.
        guardar.setOnClickListener(this);
        agregar.setOnClickListener(this);
        quitar.setOnClickListener(this);
        btnAVA_Ajustes.setOnClickListener(this);
        rdbAVA_Ponderado.setOnCheckedChangeListener(this);
        rdbAVA_Simple.setOnCheckedChangeListener(this);
        rdbAVA_Creditos.setOnCheckedChangeListener(this);
        // Handled by click rather than by checked change because clicking a checked RadioButton
        // does not uncheck it. The handler sets the button from the model, shows or hides the
        // section, then flips isExamen in memory. The database only sees the flag at the next
        // calculation, through modificarTipoExamen.
        rdbAVA_ExamenFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdbAVA_ExamenFinal.setChecked(!ajustesModel.isExamen());
                if (!ajustesModel.isExamen()) {
                    layAVA_ExamenFinal.setVisibility(View.VISIBLE);
                } else {
                    layAVA_ExamenFinal.setVisibility(View.GONE);
                }
                ajustesModel.setExamen(!ajustesModel.isExamen());
            }
        });

        // The container of nota1 goes ahead of any rows loaded by cargarNotas, so dinamicos stays
        // in step with notas and the remove button pops the last row from its end.
        dinamicos.add(0, layout);
        // Counts the fixed first row, after which cant equals notas.size().
        cant++;
    }

    /**
     * With a signed-in user, reads USERS/uid/PREMIUM_ACCOUNT once and leaves the flag and the
     * banner to onDataChange. With no user it only clears the galleta flag and does not touch the
     * banner's current visibility.
     */
    private void updateUI(FirebaseUser currentUser) {
        //Verifica si el usuario tiene una cuenta premium para mostrar o no el AD

        if (currentUser != null) {

            databaseReference.child(currentUser.getUid()).child("PREMIUM_ACCOUNT").addListenerForSingleValueEvent(this);
        } else {
            editor.putBoolean("galleta", false);
            editor.apply();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


        // Runs on every start, so the premium check repeats each time the activity comes back to
        // the foreground.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
    }

    /**
     * Se llama cuando se reanuda la actividad.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Se llama cuando se pausa la actividad.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Se llama antes de destruir la actividad.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        cursorAsignatura.close();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //Carga el menu con los iconos asignados
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_asignatura, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //Se ejecuta las intruciones de cada elemento del menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch handles one menu item, and every path ends by returning the superclass
        // result.
        int id = item.getItemId();

        if (id == R.id.action_settings3) {
            abrirAjustes();
        } else if (id == R.id.action_modificar) {
            // Setting the content view again replaces the previous field views and their click
            // listener on the reused dialog.
            dialogAgregar.setContentView(R.layout.form_asignatura);
            final EditText nombre = dialogAgregar.findViewById(R.id.in_as_nombre);
            final EditText ano = dialogAgregar.findViewById(R.id.in_as_ano);
            final EditText periodo = dialogAgregar.findViewById(R.id.in_as_periodo);

            Button button = dialogAgregar.findViewById(R.id.asignatura_insertar);
            button.setText(getResources().getString(R.string.asignatura_modificar_a));

            nombre.setText(nomAsignatura);
            ano.setText(SelectAno);
            periodo.setText(SelectPeriodo);

            dialogAgregar.show();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three fields are required. On success, the new values update the fields
                    // used by the share card and the title, and modificarAsignatura updates the
                    // stored row in place.
                    if (!(nombre.getText().toString().isEmpty()) && !(ano.getText().toString().isEmpty()) && !(periodo.getText().toString().isEmpty())) {
                        nomAsignatura = nombre.getText().toString();
                        SelectAno = ano.getText().toString();
                        SelectPeriodo = periodo.getText().toString();
                        db.modificarAsignatura(String.valueOf(IDasignatura), nomAsignatura, SelectAno, SelectPeriodo);
                        getSupportActionBar().setTitle(nomAsignatura);
                        dialogAgregar.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.asignatura_error_titulo_vacio), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else if (id == R.id.action_eliminar) {
            // Both dialog buttons share this listener, which tells them apart by the which code.
            // The positive one deletes the settings, subject and notes for this id in that order,
            // then closes the screen.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            db.eliminarAjustes(String.valueOf(IDasignatura));
                            db.eliminarAsignatura(String.valueOf(IDasignatura));
                            db.eliminarNotas(String.valueOf(IDasignatura));
                            finish();

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            dialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.asignatura_mensaje_eliminar))
                    .setPositiveButton(getResources().getString(R.string.asignatura_si), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.asignatura_no), dialogClickListener).show();
        } else if (id == R.id.action_help3) {
            AlertDialog ayuda = new AlertDialog.Builder(this).create();
            ayuda.setTitle(getString(R.string.ayuda));
            ayuda.setMessage(getString(R.string.asignatura_ayuda));
            ayuda.show();
        } else if (id == R.id.action_share) {

            // Sharing needs saved notes. The card is drawn into bitmap before any permission
            // request so the result callback can reuse that drawing.
            if (hayNotas) {
                imagen = null;
                bitmap = getBitmap(linearLayoutCompartir);
                // From API 23 on, write permission is checked at run time. If it is missing,
                // request code 1 is sent and onRequestPermissionsResult finishes the save and
                // share after a grant.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.v("Permisos", "Permission is granted");
                        imagen = saveChart(bitmap);
                        compartirImagen();
                    } else {
                        Log.v("Permisos", "Permission is revoked");
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                } else { //permission is automatically granted on sdk<23 upon installation
                    imagen = saveChart(bitmap);
                    compartirImagen();
                    Log.v("Permisos", "Permission is granted");
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.compartir_error_vacio), Toast.LENGTH_LONG).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * saveChart returns null when writing fails, so a null imagen leads to an error toast instead
     * of a share.
     */
    public void compartirImagen() {
        if (imagen != null) {
            shareImage(imagen);
        } else {
            Toast.makeText(this, getResources().getString(R.string.compartir_error_comun), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Only request code 1, sent by the share menu, is handled. A denial or an empty result
        // array does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // bitmap is the card drawn when the share was asked for, not a new drawing.
                    imagen = saveChart(bitmap);
                    compartirImagen();
                }
            }
        }
    }

    private void abrirAjustes() {
        // The dialog receives the activity both as context and as owner, together with the current
        // model to edit.
        DialogAjustes dialogAjustes = new DialogAjustes(this, this);
        dialogAjustes.dialogAjustesAsignatura(ajustesModel);
    }

    /**
     * Writes max, min, pass mark, decimals, exam pass mark and the rounding flag ("1" or "0") to
     * the settings row named by getIdAjustes. The field is replaced only after that write returns,
     * so after any exception the old model stays and an error toast appears. Mode and exam flag
     * are not part of this write; the calculations store them through modificarTipoExamen.
     */
    public void setAjustesModel(AjustesModel ajustesModel) {
        try {
            db.modificarAjustes(ajustesModel.getIdAjustes(), String.valueOf(ajustesModel.getMaxima()),
                    String.valueOf(ajustesModel.getMinima()), String.valueOf(ajustesModel.getAprobacion()),
                    String.valueOf(ajustesModel.getDecimales()), String.valueOf(ajustesModel.getAprobacionExamen()),
                    ajustesModel.isAproximar() ? "1" : "0");
            this.ajustesModel = ajustesModel;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ava_ajustes_guardados), Toast.LENGTH_LONG).show();
        } catch (Exception exception) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ava_ajustes_error), Toast.LENGTH_LONG).show();
        }
    }

    //Configura los ajustes iniciales que tendrá la asignatura
    private void configuracionInicial() {
        // Columns are handed to AjustesModel by position, so the query's column order and the
        // constructor's parameter order have to match.
        Cursor cursor = db.obtenerAjustes(String.valueOf(IDasignatura));
        if (cursor.moveToFirst()) {
            ajustesModel = new AjustesModel(cursor.getString(0), cursor.getString(1),
                    cursor.getString(2), cursor.getDouble(3), cursor.getDouble(4),
                    cursor.getDouble(5), cursor.getInt(6), cursor.getDouble(7),
                    cursor.getInt(8) == 1, cursor.getInt(9) == 1);
        } else {
            // Without a stored settings row, one is created from the app-wide preferences.
            // Defaults are maximum 7, minimum 1, pass 4, exam pass falling back to the pass mark and
            // 1 decimal, with the exam off and rounding on. The row is then read back so
            // ajustesModel always comes from the database.
            db.insertarAjustes(String.valueOf(IDasignatura), "ponderado", sp.getString("notaMaxima", "7"),
                    sp.getString("notaMinima", "1"), sp.getString("notaAprobacion", "4"),
                    String.valueOf(sp.getInt("decimales", 1)), sp.getString("aprobacionExamen", sp.getString("notaAprobacion", "4")),
                    "0", sp.getBoolean("aproximacion", true) ? "1" : "0");
            // The first cursor is closed before the query runs again; the second one is closed
            // after the branch.
            cursor.close();
            cursor = db.obtenerAjustes(String.valueOf(IDasignatura));
            if (cursor.moveToFirst()) {
                ajustesModel = new AjustesModel(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getDouble(3), cursor.getDouble(4),
                        cursor.getDouble(5), cursor.getInt(6), cursor.getDouble(7),
                        cursor.getInt(8) == 1, cursor.getInt(9) == 1);
            } else {
                finish();
            }
        }
        cursor.close();
        // Sets the mode button and the second-column label from the stored mode. The label reads
        // percentages for weighted, credits for credits, and is hidden for simple, and only
        // credits shows the total-credits field. Any other mode text leaves all three buttons
        // unchecked.
        switch (ajustesModel.getTipo()) {
            case "ponderado":
                rdbAVA_Ponderado.setChecked(true);
                lblAVA_Porcentajes.setVisibility(View.VISIBLE);
                lblAVA_Porcentajes.setText(getResources().getString(R.string.text_porc));
                layAVA_Creditos.setVisibility(View.GONE);
                break;
            case "simple":
                rdbAVA_Simple.setChecked(true);
                lblAVA_Porcentajes.setVisibility(View.GONE);
                layAVA_Creditos.setVisibility(View.GONE);
                break;
            case "creditos":
                rdbAVA_Creditos.setChecked(true);
                lblAVA_Porcentajes.setVisibility(View.VISIBLE);
                lblAVA_Porcentajes.setText(getResources().getString(R.string.promedios_text_creditos));
                layAVA_Creditos.setVisibility(View.VISIBLE);
                break;
        }
        // Only switches the exam section on; with the flag off, this method leaves the section and
        // its button as the layout defines them.
        if (ajustesModel.isExamen()) {
            layAVA_ExamenFinal.setVisibility(View.VISIBLE);
            rdbAVA_ExamenFinal.setChecked(true);
        }
    }

    //Carga Notas si las hay
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void cargarNotas(double nota, double porcentajeNota) {
        // Builds one horizontal row for a saved note: a note field and a second field of equal
        // weight, with 10 dp margins on their facing sides. The row is appended to all three
        // vectors and to the container and cant is raised, so on-screen order matches the index
        // used by the calculations.
        nuevo = new LinearLayout(this);
        nuevo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        nuevo.setOrientation(LinearLayout.HORIZONTAL);
        EditText etNota = new EditText(this);
        EditText etPorcentaje = new EditText(this);
        int valorEnDp = 10;
        Resources r = getApplication().getResources();
        // Converts 10 dp to pixels for the screen density; at density 2.0 that is 20 pixels.
        valorEnDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valorEnDp, r.getDisplayMetrics());
        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layParam.setMargins(0, 0, valorEnDp, 0);
        etNota.setLayoutParams(layParam);
        // A new params object is needed because the margins differ and each view keeps the
        // instance it was given.
        layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layParam.setMargins(valorEnDp, 0, 0, 0);
        etPorcentaje.setLayoutParams(layParam);
        etNota.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etPorcentaje.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etNota.setTypeface(null, Typeface.BOLD);
        etPorcentaje.setTypeface(null, Typeface.BOLD);
        // setTextAlignment needs API 17, which the RequiresApi annotation on this method and on
        // onClick reflects.
        etNota.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        etPorcentaje.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        etNota.setTextSize(30);
        etPorcentaje.setTextSize(30);
        etNota.setEms(10);
        etPorcentaje.setEms(10);
        etNota.setText(String.valueOf(nota));
        etPorcentaje.setText(String.valueOf(porcentajeNota));
        etNota.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        etPorcentaje.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        if (ajustesModel.getTipo().contentEquals("simple")) {
            etPorcentaje.setVisibility(View.GONE);
        } else {
            etPorcentaje.setVisibility(View.VISIBLE);
        }

        cant++;
        notas.add(etNota);
        porcentajes.add(etPorcentaje);
        dinamicos.add(nuevo);
        nuevo.addView(etNota);
        nuevo.addView(etPorcentaje);
        layout.addView(nuevo);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onClick(View v) {
        // Dispatches the four buttons wired in onCreate; any other id is ignored.
        switch (v.getId()) {
            case R.id.as_agregar:
                //Agrega una linea de texto para ingresar nota
                nuevo = new LinearLayout(this);
                nuevo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                nuevo.setOrientation(LinearLayout.HORIZONTAL);
                EditText etNota = new EditText(this);
                EditText etPorcentaje = new EditText(this);
                int valorEnDp = 10;
                Resources r = getApplication().getResources();
                valorEnDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valorEnDp, r.getDisplayMetrics());
                LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                layParam.setMargins(0, 0, valorEnDp, 0);
                etNota.setLayoutParams(layParam);
                layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                layParam.setMargins(valorEnDp, 0, 0, 0);
                etPorcentaje.setLayoutParams(layParam);
                etNota.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                etPorcentaje.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                etNota.setTypeface(null, Typeface.BOLD);
                etPorcentaje.setTypeface(null, Typeface.BOLD);
                etNota.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                etPorcentaje.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                etNota.setTextSize(30);
                etPorcentaje.setTextSize(30);
                etNota.setEms(10);
                etPorcentaje.setEms(10);
                etNota.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                etPorcentaje.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});

                cant++;
                notas.add(etNota);
                porcentajes.add(etPorcentaje);
                dinamicos.add(nuevo);
                nuevo.addView(etNota);
                nuevo.addView(etPorcentaje);
                layout.addView(nuevo);
                // In simple mode the second field is hidden right after the row is added.
                if (ajustesModel.getTipo().equals("simple")) {
                    etPorcentaje.setVisibility(View.GONE);
                }
                break;

            case R.id.as_quitar:
                //Quita una linea de texto
                if (cant > 1) {
                    dinamicos.lastElement().removeView(notas.lastElement());
                    dinamicos.lastElement().removeView(porcentajes.lastElement());
                    layout.removeView(dinamicos.lastElement());
                    dinamicos.remove(dinamicos.lastElement());
                    notas.lastElement().setVisibility(View.GONE);
                    porcentajes.lastElement().setVisibility(View.GONE);
                    notas.remove(notas.lastElement());
                    porcentajes.remove(porcentajes.lastElement());
                    cant--;
                }
                break;

            case R.id.as_guardar:
                //Se calcula el resultado de las notas
                if (rdbAVA_Ponderado.isChecked()) {
                    calculoPonderado();
                } else if (rdbAVA_Simple.isChecked()) {
                    calculoSimple();
                } else if (rdbAVA_Creditos.isChecked()) {
                    calculoCreditos();
                }
                break;

            case R.id.btnAVA_Ajustes:
                abrirAjustes();
                break;

            default:
                break;
        }
    }

    /**
     * Weighted mode: each note counts by its percentage, and the percentages may total less than
     * 100. Notes 5 at 40% and 6 at 30% give suma 2.0 + 1.8 = 3.8 with 70% entered. An empty or
     * lone "." field returns with a toast and nothing saved. A note outside minimum to maximum
     * stops the loop and ends in the range dialog.
     */
    private void calculoPonderado() {
        // Only the first note is checked up front; the loop then checks every row, this one
        // included.
        if (notas.get(0).getText().toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_vacio), Toast.LENGTH_LONG).show();
        } else {
            // Validated note and weight strings are collected in row order, and only these lists
            // are written to the database later.
            List<String> notasFinales = new ArrayList<>();
            List<String> notasPorc = new ArrayList<>();
            mensajeActual = null;
            suma = 0;
            // This local total of entered percentages hides the field of the same name for the
            // rest of the method.
            double porcentaje = 0;
            int error = 0;
            for (int x = 0; x < cant; x++) {
                String notaFinal = notas.get(x).getText().toString();
                String notaPorc = porcentajes.get(x).getText().toString();
                // A lone "." is rejected along with empty text because Double.parseDouble cannot
                // read it.
                if (notaFinal.equals(".") || notaFinal.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                    notas.get(x).setError(getResources().getString(R.string.error));
                    return;
                }
                if (notaPorc.equals(".") || notaPorc.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                    porcentajes.get(x).setError(getResources().getString(R.string.error));
                    return;
                }
                // The weight is added before the note's range check, so a rejected row still
                // counts toward porcentaje. The error flag then keeps that total from being used.
                porcentaje += Double.parseDouble(notaPorc);
                // Notes must lie within the settings' minimum and maximum, both included.
                // Percentages get no range check per row, only the total check after the loop.
                if (Double.parseDouble(notaFinal) > ajustesModel.getMaxima() || Double.parseDouble(notaFinal) < ajustesModel.getMinima()) {
                    notas.get(x).setError(getResources().getString(R.string.error));
                    // Setting x to cant ends the loop at the first out-of-range note.
                    x = cant;
                    error = 1;
                } else {
                    notasFinales.add(notaFinal);
                    notasPorc.add(notaPorc);
                    suma = suma + (Double.parseDouble(notaFinal) * (Double.parseDouble(notaPorc) / 100));
                }
            }
            // sumaMin is the average if every missing percentage got the minimum grade. With 3.8
            // over 70% and minimum 1, sumaMin = 3.8 + 1 × 0.30 = 4.1. It stays 0 when the
            // percentages reach 100.
            double sumaMin = 0;
            if (porcentaje < 100) {
                sumaMin = suma + ajustesModel.getMinima() * ((100 - porcentaje) / 100);
            }

            // A total above 100% only shows a toast. The next branch needs no range error and,
            // with the exam on, both exam fields filled or both empty. An exam with exactly one
            // field filled ends, like an out-of-range note, in the range dialog of the final else.
            if (error == 0 && porcentaje > 100) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_por_mayor), Toast.LENGTH_LONG).show();
            } else if (error == 0 && (!ajustesModel.isExamen() || ((!examen.getText().toString().isEmpty() && !porcExamen.getText().toString().isEmpty()) || (examen.getText().toString().isEmpty() && porcExamen.getText().toString().isEmpty())))) {
                tv.setVisibility(View.GONE);
                esperanza.setVisibility(View.GONE);
                resultado.setVisibility(View.GONE);
                // The unrounded sum is kept for the needed-grade formula, so rounding the
                // displayed sum does not shift the required grade.
                double sumaOriginal = suma;
                // Half-up rounding when isAproximar is true, otherwise the value is cut down to
                // the chosen number of decimals.
                if (ajustesModel.isAproximar()) {
                    suma = redondearDecimales(suma, ajustesModel.getDecimales());
                } else {
                    suma = redondearDecimalesAbajo(suma, ajustesModel.getDecimales());
                }
                int verificacion = 0;
                DecimalFormat format;
                // Display patterns exist for 0 to 3 decimals. Any other count is shown with one
                // decimal even though rounding used getDecimales, and three decimals use a smaller
                // text size. With these patterns a value below 1 shows without a leading zero, for
                // example .5.
                switch (ajustesModel.getDecimales()) {
                    case 0:
                        format = new DecimalFormat("#");
                        tv.setTextSize(110);
                        break;
                    case 1:
                        format = new DecimalFormat("#.0");
                        tv.setTextSize(110);
                        break;
                    case 2:
                        format = new DecimalFormat("#.00");
                        tv.setTextSize(110);
                        break;
                    case 3:
                        format = new DecimalFormat("#.000");
                        tv.setTextSize(90);
                        break;
                    default:
                        format = new DecimalFormat("#.0");
                        tv.setTextSize(110);
                }
                // Only at exactly 100% can the exam be blended in. If the exam is on but a field
                // is empty, the stored exam is cleared and the exam switched off. Valid values mix
                // as suma × (100 − p)/100 + exam × p/100: 5.0 with an exam of 3.0 at 30% gives 3.5
                // + 0.9 = 4.4. Invalid values only toast, and the plain sum is shown and saved.
                if (porcentaje == 100) {
                    if (ajustesModel.isExamen()) {
                        if (examen.getText().toString().isEmpty() || porcExamen.getText().toString().isEmpty()) {
                            db.agregarExamen(String.valueOf(IDasignatura), null, null);
                            ajustesModel.setExamen(false);
                            layAVA_ExamenFinal.setVisibility(View.GONE);
                            rdbAVA_ExamenFinal.setChecked(false);
                        } else if (examen.getText().toString().equals(".") || porcExamen.getText().toString().equals(".")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.asignatura_error_campos_examen), Toast.LENGTH_LONG).show();
                        } else {
                            double nExamen = Double.parseDouble(examen.getText().toString());
                            double pExamen = Double.parseDouble(porcExamen.getText().toString());
                            if (nExamen > ajustesModel.getMaxima() || nExamen < ajustesModel.getMinima() || pExamen > 100 || pExamen < 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.asignatura_error_campos_examen), Toast.LENGTH_LONG).show();
                            } else {
                                suma = ((suma * (100 - pExamen) / 100) + ((nExamen * pExamen) / 100));
                                if (ajustesModel.isAproximar()) {
                                    suma = redondearDecimales(suma, ajustesModel.getDecimales());
                                } else {
                                    suma = redondearDecimalesAbajo(suma, ajustesModel.getDecimales());
                                }
                                db.agregarExamen(String.valueOf(IDasignatura), String.valueOf(nExamen), String.valueOf(pExamen));
                                // Marks that the exam was applied, so the pass check further down
                                // uses the exam pass mark.
                                verificacion = 1;
                            }
                        }
                    } else {
                        // With the exam off, the exam is stored with null note and weight.
                        db.agregarExamen(String.valueOf(IDasignatura), null, null);
                    }
                    tv.setText(format.format(suma));
                } else {
                    // Below 100% the exam is turned off, both in the model and on screen.
                    ajustesModel.setExamen(false);
                    layAVA_ExamenFinal.setVisibility(View.GONE);
                    rdbAVA_ExamenFinal.setChecked(false);
                }
                if (porcentaje < 100) {
                    // Nota mínima necesaria en el porcentaje restante para aprobar
                    double promedioMin = (ajustesModel.getAprobacion() - sumaOriginal) / ((100 - porcentaje) / 100);
                    // Rounded half up whatever the rounding setting. With 3.8 over 70% and pass 4,
                    // (4 − 3.8) / 0.30 = 0.67 becomes 0.7. With a single 3 at 50%, (4 − 1.5) / 0.5
                    // = 5.0.
                    promedioMin = redondearDecimales(promedioMin, ajustesModel.getDecimales());
                    // This local suma hides the field until the end of the block. The value shown,
                    // stored by modificarPromedio and kept in promedioGeneral is therefore the
                    // projected sumaMin, not the partial weighted sum.
                    double suma = sumaMin;
                    // Three outcomes. A needed grade above the maximum gets the error_por_menor
                    // message. One below the minimum means the pass is already secured, so the
                    // message congratulates and names the missing percentage. Otherwise the
                    // message gives the needed grade. In the examples, 0.7 is below minimum 1, and
                    // 5.0 falls in the last case.
                    if (promedioMin > ajustesModel.getMaxima()) {
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        esperanza.setVisibility(View.VISIBLE);
                        mensajeActual = getString(R.string.error_por_menor);
                        esperanza.setText(mensajeActual);
                        if (ajustesModel.isAproximar()) {
                            suma = redondearDecimales(sumaMin, ajustesModel.getDecimales());
                        } else {
                            suma = redondearDecimalesAbajo(sumaMin, ajustesModel.getDecimales());
                        }
                        tv.setText(format.format(suma));
                    } else if (promedioMin < ajustesModel.getMinima()) {
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        esperanza.setVisibility(View.VISIBLE);
                        tv.setTextColor(Color.BLUE);
                        mensajeActual = getResources().getString(R.string.asignatura_felicidades) + " " + nomAsignatura + " " + getResources().getString(R.string.asignatura_faltando) + " " + (redondearDecimales((100 - porcentaje), ajustesModel.getDecimales())) + "%" + getResources().getString(R.string.asignatura_left);
                        esperanza.setText(mensajeActual);
                        if (ajustesModel.isAproximar()) {
                            suma = redondearDecimales(sumaMin, ajustesModel.getDecimales());
                        } else {
                            suma = redondearDecimalesAbajo(sumaMin, ajustesModel.getDecimales());
                        }
                        tv.setText(format.format(suma));
                    } else {
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        esperanza.setVisibility(View.VISIBLE);
                        tv.setTextColor(Color.BLACK);
                        mensajeActual = getString(R.string.asignatura_min_necesaria) + " " + (redondearDecimales((100 - porcentaje), ajustesModel.getDecimales())) + getString(R.string.asignatura_min_necesaria_cont) + " " + promedioMin;
                        esperanza.setText(mensajeActual);
                        if (ajustesModel.isAproximar()) {
                            suma = redondearDecimales(sumaMin, ajustesModel.getDecimales());
                        } else {
                            suma = redondearDecimalesAbajo(sumaMin, ajustesModel.getDecimales());
                        }
                        tv.setText(format.format(suma));
                    }
                    // This check overrides the blue or black set just above and colors by the
                    // projected average. In the second example sumaMin = 1.5 + 1 × 0.5 = 2.0,
                    // shown in red even though the needed 5.0 can be reached.
                    if (suma >= ajustesModel.getAprobacion()) {
                        tv.setTextColor(Color.BLUE);
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setTextColor(Color.RED);
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                    }
                    // Mode and exam flag are saved along with the average because the mode buttons
                    // and the exam switch change them only in memory.
                    db.modificarTipoExamen(ajustesModel.getIdAjustes(), ajustesModel.getTipo(),
                            ajustesModel.isExamen() ? "1" : "0");
                    // Writes average, message and "100" together; the credits calculation passes
                    // its total credits in that last position.
                    db.modificarPromedio(String.valueOf(IDasignatura), String.valueOf(suma), mensajeActual, "100");
                    promedioGeneral = suma;
                } else if (verificacion == 0) {
                    if (suma >= ajustesModel.getAprobacion()) {
                        tv.setTextColor(Color.BLUE);
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        mensajeActual = getResources().getString(R.string.asignatura_logrado);
                        esperanza.setVisibility(View.VISIBLE);
                        esperanza.setText(mensajeActual);
                    } else {
                        tv.setTextColor(Color.RED);
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        mensajeActual = getResources().getString(R.string.asignatura_nologrado);
                        esperanza.setVisibility(View.VISIBLE);
                        esperanza.setText(mensajeActual);
                    }
                    db.modificarTipoExamen(ajustesModel.getIdAjustes(), ajustesModel.getTipo(),
                            ajustesModel.isExamen() ? "1" : "0");
                    db.modificarPromedio(String.valueOf(IDasignatura), String.valueOf(suma), mensajeActual, "100");
                    promedioGeneral = suma;
                } else {
                    if (suma >= ajustesModel.getAprobacionExamen()) {
                        tv.setTextColor(Color.BLUE);
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        mensajeActual = getResources().getString(R.string.asignatura_logrado);
                        esperanza.setVisibility(View.VISIBLE);
                        esperanza.setText(mensajeActual);
                    } else {
                        tv.setTextColor(Color.RED);
                        resultado.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        mensajeActual = getResources().getString(R.string.asignatura_nologrado);
                        esperanza.setVisibility(View.VISIBLE);
                        esperanza.setText(mensajeActual);
                    }
                    db.modificarTipoExamen(ajustesModel.getIdAjustes(), ajustesModel.getTipo(),
                            ajustesModel.isExamen() ? "1" : "0");
                    db.modificarPromedio(String.valueOf(IDasignatura), String.valueOf(suma), mensajeActual, "100");
                    promedioGeneral = suma;
                }
                // Stored notes are replaced, not merged: old rows are deleted if any existed, then
                // each validated row is inserted in screen order. Because error is 0 here, both
                // lists hold exactly cant entries.
                if (hayNotas) {
                    db.eliminarNotas(String.valueOf(IDasignatura));
                } else {
                    hayNotas = true;
                }
                for (int z = 0; z < cant; z++) {
                    String notaGuar = notasFinales.get(z);
                    String porcGuar = notasPorc.get(z);
                    db.insertarNota(String.valueOf(IDasignatura), notaGuar, porcGuar);
                }
                // Refreshes the share card from the promedioGeneral and mensajeActual just set.
                cargarLayoutCompartible();
            } else {
                // Reached for an out-of-range note or a half-filled exam. The dialog states the
                // allowed range, and its positive button opens the settings, where that range can
                // be changed.
                String mensaje = getResources().getString(R.string.error_promedios_bordes) + " "
                        + ajustesModel.getMinima() + " " + getResources().getString(R.string.error_promedios_y) + " "
                        + ajustesModel.getMaxima() + ", " + getResources().getString(R.string.error_promedios_o_ajustar);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                abrirAjustes();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(mensaje).setTitle(getResources().getString(R.string.error_campos))
                        .setPositiveButton(getResources().getString(R.string.promedios_ir_ajustes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.promedios_ok), dialogClickListener).show();
            }
        }
    }

    /**
     * Plain mean: every note counts equally, and percentages are neither read nor saved. Notes 4,
     * 5 and 6 give 15 / 3 = 5.0. An empty or "." field returns with a toast, and an out-of-range
     * note stops the loop and shows the range dialog. Unlike the weighted mode, the exam is
     * applied with no percentage condition.
     */
    private void calculoSimple() {
        suma = 0;
        List<String> notasFinalesSimple = new ArrayList<>();
        int error = 0;
        for (int x = 0; x < cant; x++) {
            String notaFinal = notas.get(x).getText().toString();
            if (notaFinal.equals(".") || notaFinal.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                notas.get(x).setError(getResources().getString(R.string.error));
                return;
            } else if (Double.parseDouble(notaFinal) > ajustesModel.getMaxima() || Double.parseDouble(notaFinal) < ajustesModel.getMinima()) {
                notas.get(x).setError(getResources().getString(R.string.error));
                x = cant;
                error = 1;
            } else {
                notasFinalesSimple.add(notaFinal);
                suma += Double.parseDouble(notaFinal);
            }
        }
        if (error == 0) {
            tv.setVisibility(View.GONE);
            esperanza.setVisibility(View.GONE);
            resultado.setVisibility(View.GONE);
            // cant is at least 1, so this division always has a nonzero divisor.
            suma = (suma / cant);
            if (ajustesModel.isAproximar()) {
                suma = redondearDecimales(suma, ajustesModel.getDecimales());
            } else {
                suma = redondearDecimalesAbajo(suma, ajustesModel.getDecimales());
            }
            int simpleVerificacion = 0;
            DecimalFormat format;
            switch (ajustesModel.getDecimales()) {
                case 0:
                    format = new DecimalFormat("#");
                    tv.setTextSize(110);
                    break;
                case 1:
                    format = new DecimalFormat("#.0");
                    tv.setTextSize(110);
                    break;
                case 2:
                    format = new DecimalFormat("#.00");
                    tv.setTextSize(110);
                    break;
                case 3:
                    format = new DecimalFormat("#.000");
                    tv.setTextSize(90);
                    break;
                default:
                    format = new DecimalFormat("#.0");
                    tv.setTextSize(110);
            }
            // Same exam rules as the weighted mode: an empty field clears and switches the exam
            // off, invalid values only toast, and valid ones are blended as suma × (100 − p)/100 +
            // exam × p/100.
            if (ajustesModel.isExamen()) {
                if (examen.getText().toString().isEmpty() || porcExamen.getText().toString().isEmpty()) {
                    db.agregarExamen(String.valueOf(IDasignatura), null, null);
                    ajustesModel.setExamen(false);
                    layAVA_ExamenFinal.setVisibility(View.GONE);
                    rdbAVA_ExamenFinal.setChecked(false);
                } else if (examen.getText().toString().equals(".") || porcExamen.getText().toString().equals(".")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.asignatura_error_campos_examen), Toast.LENGTH_LONG).show();
                } else {
                    double nExamen = Double.parseDouble(examen.getText().toString());
                    double pExamen = Double.parseDouble(porcExamen.getText().toString());
                    if (nExamen > ajustesModel.getMaxima() || nExamen < ajustesModel.getMinima() || pExamen > 100 || pExamen < 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.asignatura_error_campos_examen), Toast.LENGTH_LONG).show();
                    } else {
                        suma = ((suma * (100 - pExamen) / 100) + ((nExamen * pExamen) / 100));
                        if (ajustesModel.isAproximar()) {
                            suma = redondearDecimales(suma, ajustesModel.getDecimales());
                        } else {
                            suma = redondearDecimalesAbajo(suma, ajustesModel.getDecimales());
                        }
                        db.agregarExamen(String.valueOf(IDasignatura), String.valueOf(nExamen), String.valueOf(pExamen));
                        simpleVerificacion = 1;
                    }
                }
            } else {
                db.agregarExamen(String.valueOf(IDasignatura), null, null);
            }
            // The formatted string is what gets stored, so the saved average matches the text on
            // screen.
            String sumaString = format.format(suma);
            tv.setText(sumaString);
            if (simpleVerificacion == 0) {
                if (suma >= ajustesModel.getAprobacion()) {
                    tv.setTextColor(Color.BLUE);
                    resultado.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    mensajeActual = getResources().getString(R.string.asignatura_logrado);
                    esperanza.setText(mensajeActual);
                    esperanza.setVisibility(View.VISIBLE);
                } else {
                    tv.setTextColor(Color.RED);
                    resultado.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    mensajeActual = getResources().getString(R.string.asignatura_nologrado);
                    esperanza.setText(mensajeActual);
                    esperanza.setVisibility(View.VISIBLE);
                }
            } else {
                // Once the exam was applied, the pass threshold switches to getAprobacionExamen.
                if (suma >= ajustesModel.getAprobacionExamen()) {
                    tv.setTextColor(Color.BLUE);
                    resultado.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    mensajeActual = getResources().getString(R.string.asignatura_logrado);
                    esperanza.setText(mensajeActual);
                    esperanza.setVisibility(View.VISIBLE);
                } else {
                    tv.setTextColor(Color.RED);
                    resultado.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    mensajeActual = getResources().getString(R.string.asignatura_nologrado);
                    esperanza.setText(mensajeActual);
                    esperanza.setVisibility(View.VISIBLE);
                }
            }
            tv.setText(format.format(suma));
            db.modificarTipoExamen(ajustesModel.getIdAjustes(), ajustesModel.getTipo(),
                    ajustesModel.isExamen() ? "1" : "0");
            db.modificarPromedio(String.valueOf(IDasignatura), sumaString, mensajeActual, "100");
            if (hayNotas) {
                db.eliminarNotas(String.valueOf(IDasignatura));
            } else {
                hayNotas = true;
            }
            // Each note is stored with a null second value because this mode has no percentages.
            for (int y = 0; y < cant; y++) {
                String notaGuar = notasFinalesSimple.get(y);
                db.insertarNota(String.valueOf(IDasignatura), notaGuar, null);
            }
            promedioGeneral = suma;
            cargarLayoutCompartible();
        } else {
            String mensaje = getResources().getString(R.string.error_promedios_bordes) + " "
                    + ajustesModel.getMinima() + " " + getResources().getString(R.string.error_promedios_y) + " "
                    + ajustesModel.getMaxima() + ", " + getResources().getString(R.string.error_promedios_o_ajustar);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            abrirAjustes();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            dialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mensaje).setTitle(getResources().getString(R.string.error_campos))
                    .setPositiveButton(getResources().getString(R.string.promedios_ir_ajustes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.promedios_ok), dialogClickListener).show();
        }
    }

    /**
     * Credits mode: each note is multiplied by the credits in its second field, and the total is
     * divided by the credits. Notes 5 with 4 credits and 6 with 2 give suma = 20 + 12 = 32 over 6
     * credits. Fields and note range are checked as in the weighted mode.
     */
    private void calculoCreditos() {
        suma = 0;
        List<String> notasFinalesCredito = new ArrayList<>();
        List<String> notasPorcCredito = new ArrayList<>();
        double creditosIngresados = 0;
        int error = 0;
        for (int x = 0; x < cant; x++) {
            String notaFinal = notas.get(x).getText().toString();
            String notaPorc = porcentajes.get(x).getText().toString();
            if (notaFinal.equals(".") || notaFinal.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                notas.get(x).setError(getResources().getString(R.string.error));
                return;
            }
            if (notaPorc.equals(".") || notaPorc.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                porcentajes.get(x).setError(getResources().getString(R.string.error));
                return;
            }
            if (Double.parseDouble(notaFinal) > ajustesModel.getMaxima() || Double.parseDouble(notaFinal) < ajustesModel.getMinima()) {
                notas.get(x).setError(getResources().getString(R.string.error));
                x = cant;
                error = 1;
            } else {
                notasFinalesCredito.add(notaFinal);
                notasPorcCredito.add(notaPorc);
                // creditosIngresados adds up only the credits of rows that passed the range check.
                suma += Double.parseDouble(notaFinal) * Double.parseDouble(notaPorc);
                creditosIngresados += Double.parseDouble(notaPorc);
            }
        }
        double totalCreditos;
        if (txtAVA_TotalCreditos.getText().toString().isEmpty() || txtAVA_TotalCreditos.getText().toString().equals(".")) {
            totalCreditos = creditosIngresados;
            txtAVA_TotalCreditos.setText(String.valueOf(creditosIngresados));
        } else {
            totalCreditos = Double.parseDouble(txtAVA_TotalCreditos.getText().toString());
        }
        // The total may never be below the credits already entered. A smaller, empty or lone "."
        // total is raised to that sum and written back to the field.
        if (totalCreditos < creditosIngresados) {
            totalCreditos = creditosIngresados;
            txtAVA_TotalCreditos.setText(String.valueOf(creditosIngresados));
        }
        if (error == 0) {
            tv.setVisibility(View.GONE);
            esperanza.setVisibility(View.GONE);
            resultado.setVisibility(View.GONE);
            DecimalFormat format;
            switch (ajustesModel.getDecimales()) {
                case 0:
                    format = new DecimalFormat("#");
                    tv.setTextSize(110);
                    break;
                case 1:
                    format = new DecimalFormat("#.0");
                    tv.setTextSize(110);
                    break;
                case 2:
                    format = new DecimalFormat("#.00");
                    tv.setTextSize(110);
                    break;
                case 3:
                    format = new DecimalFormat("#.000");
                    tv.setTextSize(90);
                    break;
                default:
                    format = new DecimalFormat("#.0");
                    tv.setTextSize(110);
            }
            String sumaString;
            // When every credit is entered, the result is the plain credit-weighted mean, 32 / 6 =
            // 5.33, shown as 5.3 with one decimal. The exam can be blended in here as in the other
            // modes.
            if (totalCreditos == creditosIngresados) {
                suma /= totalCreditos;
                if (ajustesModel.isAproximar()) {
                    suma = redondearDecimales(suma, ajustesModel.getDecimales());
                } else {
                    suma = redondearDecimalesAbajo(suma, ajustesModel.getDecimales());
                }
                int verificacion = 0;
                if (ajustesModel.isExamen()) {
                    if (examen.getText().toString().isEmpty() || porcExamen.getText().toString().isEmpty()) {
                        db.agregarExamen(String.valueOf(IDasignatura), null, null);
                        ajustesModel.setExamen(false);
                        layAVA_ExamenFinal.setVisibility(View.GONE);
                        rdbAVA_ExamenFinal.setChecked(false);
                    } else if (examen.getText().toString().equals(".") || porcExamen.getText().toString().equals(".")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.asignatura_error_campos_examen), Toast.LENGTH_LONG).show();
                    } else {
                        double nExamen = Double.parseDouble(examen.getText().toString());
                        double pExamen = Double.parseDouble(porcExamen.getText().toString());
                        if (nExamen > ajustesModel.getMaxima() || nExamen < ajustesModel.getMinima() || pExamen > 100 || pExamen < 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.asignatura_error_campos_examen), Toast.LENGTH_LONG).show();
                        } else {
                            suma = ((suma * (100 - pExamen) / 100) + ((nExamen * pExamen) / 100));
                            if (ajustesModel.isAproximar()) {
                                suma = redondearDecimales(suma, ajustesModel.getDecimales());
                            } else {
                                suma = redondearDecimalesAbajo(suma, ajustesModel.getDecimales());
                            }
                            verificacion = 1;
                            db.agregarExamen(String.valueOf(IDasignatura), String.valueOf(nExamen), String.valueOf(pExamen));
                        }
                    }
                } else {
                    db.agregarExamen(String.valueOf(IDasignatura), null, null);
                }
                sumaString = format.format(suma);
                tv.setText(sumaString);
                // The text color and the result area for this branch are set after the notes are
                // saved, by the shared check near the end of the method.
                esperanza.setVisibility(View.VISIBLE);
                if (verificacion == 0) {
                    if (suma >= ajustesModel.getAprobacion()) {
                        mensajeActual = getResources().getString(R.string.asignatura_logrado);
                    } else {
                        mensajeActual = getResources().getString(R.string.asignatura_nologrado);
                    }
                } else {
                    if (suma >= ajustesModel.getAprobacionExamen()) {
                        mensajeActual = getResources().getString(R.string.asignatura_logrado);
                    } else {
                        mensajeActual = getResources().getString(R.string.asignatura_nologrado);
                    }
                }
                esperanza.setText(mensajeActual);
            } else {
                // With credits still missing, the exam is switched off and the message reports the
                // grade needed on the rest. With a total of 10 in the example, creditosNec = 4 ×
                // 10 − 32 = 8 and 4 credits remain, so promMin = 2.0. The shown average assumes
                // the minimum on those credits: (32 + 1 × 4) / 10 = 3.6.
                ajustesModel.setExamen(false);
                layAVA_ExamenFinal.setVisibility(View.GONE);
                rdbAVA_ExamenFinal.setChecked(false);
                esperanza.setVisibility(View.VISIBLE);
                double creditosNec = ((ajustesModel.getAprobacion() * totalCreditos) - suma);
                // Positive here, because totalCreditos was raised to at least the entered credits
                // and is not equal to them.
                double creditosRestantes = totalCreditos - creditosIngresados;
                double promMin = creditosNec / (creditosRestantes);
                promMin = redondearDecimales(promMin, ajustesModel.getDecimales());
                // A needed grade above the maximum means the pass mark is out of reach, and one
                // below the minimum means it is already secured. Otherwise the message names the
                // needed grade and the missing credits.
                if (promMin > ajustesModel.getMaxima()) {
                    mensajeActual = getResources().getString(R.string.triste_realidad);
                } else if (promMin < ajustesModel.getMinima()) {
                    mensajeActual = getResources().getString(R.string.creditos_aprobado) + " " + creditosRestantes + " " + getResources().getString(R.string.creditos);
                } else {
                    mensajeActual = getResources().getString(R.string.creditos_necesitas) + " " + promMin + " " + getResources().getString(R.string.creditos_en_los) + " " + creditosRestantes + " " + getResources().getString(R.string.creditos_faltantes);
                }
                esperanza.setText(mensajeActual);
                double nuevaSuma = suma + (ajustesModel.getMinima() * creditosRestantes);
                suma = nuevaSuma / totalCreditos;
                if (ajustesModel.isAproximar()) {
                    suma = redondearDecimales(suma, ajustesModel.getDecimales());
                } else {
                    suma = redondearDecimalesAbajo(suma, ajustesModel.getDecimales());
                }
                sumaString = format.format(suma);
                tv.setText(sumaString);
            }
            if (hayNotas) {
                db.eliminarNotas(String.valueOf(IDasignatura));
            } else {
                hayNotas = true;
            }
            for (int y = 0; y < cant; y++) {
                String notaGuar = notasFinalesCredito.get(y);
                String porcGuar = notasPorcCredito.get(y);
                db.insertarNota(String.valueOf(IDasignatura), notaGuar, porcGuar);
            }
            // In this mode the color always compares against the general pass mark, even when the
            // exam was applied.
            if (suma >= ajustesModel.getAprobacion()) {
                tv.setTextColor(Color.BLUE);
                resultado.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setTextColor(Color.RED);
                resultado.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
            }
            db.modificarTipoExamen(ajustesModel.getIdAjustes(), ajustesModel.getTipo(),
                    ajustesModel.isExamen() ? "1" : "0");
            // Stores the total credits in the position where the other modes pass "100".
            db.modificarPromedio(String.valueOf(IDasignatura), sumaString, mensajeActual, String.valueOf(totalCreditos));
            promedioGeneral = suma;
            cargarLayoutCompartible();
        }
    }

    /**
     * Rounds half up at numeroDecimales places. With 0 decimals, 4.5 has fraction 0.5, which
     * rounds to 1 and gives 5.0. For a negative value Math.floor moves the integer part down: with
     * one decimal, −2.25 splits into −3 + 0.75 and returns −2.2.
     */
    public double redondearDecimales(double valorInicial, int numeroDecimales) {
        double parteEntera, resultado;
        parteEntera = Math.floor(valorInicial);
        resultado = valorInicial - parteEntera;
        // Works on the fractional part only, so the integer part is never touched. Scaling by 10^n
        // and 10^6 first rounds at n + 6 places, which absorbs binary error (0.56 is stored as
        // 0.5599...), before a half-up round at n places. Example with n = 1 and 4.56: fraction
        // 0.56 becomes 5600000, then 5.6, then 6, then 0.6, giving 4.6.
        resultado = Math.round((resultado * Math.pow(10.0, numeroDecimales)) * 1e6);
        resultado = (resultado / 1e6);
        resultado = Math.round(resultado) / Math.pow(10.0, numeroDecimales);
        return parteEntera + resultado;
    }

    /**
     * Cuts the value toward the lower number at numeroDecimales places and is used when the
     * rounding setting is off. For a negative value the cut also goes downward: −2.25 with one
     * decimal gives −3 + 0.7 = −2.3.
     */
    public double redondearDecimalesAbajo(double valorInicial, int numeroDecimales) {
        double parteEntera, resultado;
        parteEntera = Math.floor(valorInicial);
        resultado = valorInicial - parteEntera;
        // The inner redondearDecimales cleans the scaled fraction at six places before the floor.
        // Without it, 4.3 with n = 1 gives a scaled fraction of 2.999..., which would floor to
        // 4.2. With it, 2.999... becomes 3.0 and the result stays 4.3. A true 4.59 gives 5.9,
        // floors to 5 and returns 4.5, and 3.995 gives 9.95, which floors to 9, so 3.9.
        resultado = redondearDecimales(resultado * Math.pow(10.0, numeroDecimales), 6);
        resultado = Math.floor(resultado) / Math.pow(10.0, numeroDecimales);
        return parteEntera + resultado;
    }

    /**
     * Prepares the share card from promedioGeneral, mensajeActual and nomAsignatura. Green means
     * passed and red failed, while a lighter red marks a failing average that carries some other
     * message. Blue marks a subject with no saved notes.
     */
    public void cargarLayoutCompartible() {
        if (hayNotas) {
            // When an exam note is present, the card compares against the exam pass mark and shows
            // the message or blank text whatever the outcome.
            if (cursorAsignatura.getString(2) != null && !cursorAsignatura.getString(2).isEmpty()) {
                if (promedioGeneral >= ajustesModel.getAprobacionExamen()) {
                    linearLayoutCompartir.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                } else {
                    linearLayoutCompartir.setBackgroundColor(getResources().getColor(R.color.colorRed));
                }
                if (mensajeActual != null) {
                    compartirMensaje.setText(mensajeActual);
                } else {
                    compartirMensaje.setText("");
                }
            } else {
                if (promedioGeneral >= ajustesModel.getAprobacion()) {
                    linearLayoutCompartir.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                    if (mensajeActual != null) {
                        compartirMensaje.setText(mensajeActual);
                    } else {
                        compartirMensaje.setText("");
                    }
                } else {
                    if (mensajeActual != null) {
                        // Compared by text against the two failure strings, which keep full red.
                        // Any other message under the pass mark, such as the needed-grade text,
                        // gets the lighter red.
                        if(mensajeActual.equals(getResources().getString(R.string.error_por_menor))||mensajeActual.equals(getResources().getString(R.string.asignatura_nologrado))){
                            linearLayoutCompartir.setBackgroundColor(getResources().getColor(R.color.colorRed));
                        }else{
                            linearLayoutCompartir.setBackgroundColor(getResources().getColor(R.color.colorRedClaro));
                        }
                        compartirMensaje.setText(mensajeActual);
                    } else {
                        linearLayoutCompartir.setBackgroundColor(getResources().getColor(R.color.colorRed));
                        compartirMensaje.setText("");
                    }
                }
            }
            // Written with String.valueOf, so a whole average reads like 5.0 here whatever the
            // decimal pattern used on screen.
            compartirNota.setText(String.valueOf(promedioGeneral));
            // Shown in upper case using the default locale.
            compartirTitulo.setText(nomAsignatura.toUpperCase());
        } else {
            // Without saved notes only the background changes; the title, grade and message keep
            // their previous text.
            linearLayoutCompartir.setBackgroundColor(getResources().getColor(R.color.colorBlue));
        }
    }

    /**
     * Renders the share card off screen at a fixed 1080 by 1000 pixels. The container is measured
     * unbounded and each text exactly 1080 wide so it wraps to that width, then the container is
     * laid out and drawn into a new ARGB_8888 bitmap. Content below 1000 pixels falls outside. The
     * layout params set here replace those of the card and its texts.
     */
    public Bitmap getBitmap(LinearLayout linearLayout) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        compartirTitulo.setLayoutParams(layoutParams);
        compartirNota.setLayoutParams(layoutParams);
        compartirMensaje.setLayoutParams(layoutParams);

        linearLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        compartirTitulo.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        compartirNota.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        compartirMensaje.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        linearLayout.layout(0, 0, 1080, 1000);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1000, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        linearLayout.draw(c);

        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG named by the current date and time, down to the second, into a
     * Screenshots folder under external storage, creating the folders when missing. It returns the
     * file on success and null after any exception, which compartirImagen reports with a toast.
     */
    public File saveChart(Bitmap bitmap) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String currentDateAndTime = sdf.format(new Date());
        String fileName = currentDateAndTime + ".png";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PonderaTusNotas" + "/Screenshots";
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, fileName);
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.flush();
            fOut.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void shareImage(File file) {
        // The file is exposed through a FileProvider content URI, whose authority must match the
        // provider the app declares. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
        // it.
        Uri uri = FileProvider.getUriForFile(this, "com.example.calculatupromedio.provider", file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.compartir_mensaje));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app can receive the share, starting the chooser throws
            // ActivityNotFoundException and a toast appears instead.
            startActivity(Intent.createChooser(intent, "Compartir resultados"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getResources().getString(R.string.compartir_error_comun), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Result of the one-time read of PREMIUM_ACCOUNT. A stored value that maps to
     * PremiumAccountDetails sets galleta to true and hides the ad space; a missing node yields
     * null, clears the flag and shows it. onCreate reads this flag on the next launch before the
     * lookup answers.
     */
    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        PremiumAccountDetails premiumAccountDetails = dataSnapshot.getValue(PremiumAccountDetails.class);

        if (premiumAccountDetails != null) {
            editor.putBoolean("galleta", true);
            espacioAnuncio.setVisibility(View.GONE);
        } else {
            editor.putBoolean("galleta", false);
            espacioAnuncio.setVisibility(View.VISIBLE);
        }
        editor.apply();
    }


    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }

    /**
     * Reacts only to the button that became checked, so the unchecking of the others does nothing.
     * Each mode updates the label, the credits field and the visibility of every second field. It
     * changes the mode in ajustesModel only in memory; the next calculation saves it through
     * modificarTipoExamen.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.rdbAVA_Ponderado:
                if (isChecked) {
                    lblAVA_Porcentajes.setVisibility(View.VISIBLE);
                    lblAVA_Porcentajes.setText(getResources().getString(R.string.text_porc));
                    layAVA_Creditos.setVisibility(View.GONE);
                    ajustesModel.setTipo("ponderado");
                    for (int i = 0; i < porcentajes.size(); i++) {
                        porcentajes.elementAt(i).setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.rdbAVA_Simple:
                if (isChecked) {
                    lblAVA_Porcentajes.setVisibility(View.GONE);
                    layAVA_Creditos.setVisibility(View.GONE);
                    ajustesModel.setTipo("simple");
                    for (int i = 0; i < porcentajes.size(); i++) {
                        porcentajes.elementAt(i).setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.rdbAVA_Creditos:
                if (isChecked) {
                    lblAVA_Porcentajes.setVisibility(View.VISIBLE);
                    lblAVA_Porcentajes.setText(getResources().getString(R.string.promedios_text_creditos));
                    layAVA_Creditos.setVisibility(View.VISIBLE);
                    ajustesModel.setTipo("creditos");
                    for (int i = 0; i < porcentajes.size(); i++) {
                        porcentajes.elementAt(i).setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }
}
