package com.torlafen.plus;

/** Playback status kinds shown by StatusPill, each with its Spanish label. */
enum StatusKind {
    CONNECTING("Conectando"),
    /** A source or channel change after the first frame: spinner only, no text. */
    SWITCHING(""),
    SEARCHING("Buscando otra fuente"),
    RECONNECTING("Reconectando"),
    SLOW("Conexión lenta"),
    OFFLINE("Sin conexión");

    final String label;

    StatusKind(String label) { this.label = label; }

    /** The first stall reads as slow, the next two as reconnecting, and later ones as offline. */
    static StatusKind forStalls(int stalls) {
        return stalls <= 1 ? SLOW : stalls <= 3 ? RECONNECTING : OFFLINE;
    }

    /**
     * Short failure title for the pill. An AVI or decoding failure wins over the HTTP code, and
     * 0 means that no HTTP answer came.
     */
    static String failureLabel(int httpCode, boolean avi, boolean decoding) {
        if (avi) return "Formato AVI no compatible";
        if (decoding) return "Formato no compatible";
        if (httpCode == 0) return "Sin conexión";
        if (httpCode == 401 || httpCode == 403) return "Acceso denegado";
        if (httpCode == 404 || httpCode == 410) return "No disponible";
        if (httpCode == 416) return "No se puede retomar";
        if (httpCode >= 500) return "Error del servidor";
        return "Error " + httpCode;
    }
}
