package app.telvilio.core;

/** Risorse del modulo core: nessuna risorsa propria. */
public final class R {
    private R() {}
}
