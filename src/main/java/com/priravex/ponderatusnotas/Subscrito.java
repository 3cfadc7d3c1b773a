package com.priravex.ponderatusnotas;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen that Home opens instead of Subscripcion when the account is already premium.
 */
public class Subscrito extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscrito);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
