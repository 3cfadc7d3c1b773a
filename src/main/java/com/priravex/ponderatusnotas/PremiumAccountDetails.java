package com.priravex.ponderatusnotas;

/**
 * Purchase record kept under USERS/<uid>/PREMIUM_ACCOUNT. Subscripcion writes it after a
 * purchase; Home and VistaAsignatura read it back through DataSnapshot.getValue, which needs the
 * empty constructor.
 */
public class PremiumAccountDetails {

    private String uid;
    private String email;
    private String idTransaccion;

    public PremiumAccountDetails() {
    }

    public PremiumAccountDetails(String uid, String email, String idTransaccion) {
        this.uid = uid;
        this.email = email;
        this.idTransaccion = idTransaccion;
    }
}
