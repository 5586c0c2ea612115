package com.torlafen.plus;

/** Normaliza y valida nombre y teléfono sin imponer un país. */
final class PhoneFormat {
    static String digits(String text) { return text == null ? "" : text.replaceAll("\\D+", ""); }

    /** Exige entre 8 y 15 dígitos sin fijar el código de país. */
    static boolean phoneValid(String text) {
        int size = digits(text).length(); return size >= 8 && size <= 15;
    }

    static String cleanName(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /** Acepta nombres de varios idiomas, pero rechaza caracteres de control o entradas excesivas. */
    static boolean nameValid(String text) {
        String clean = cleanName(text);
        return clean.length() >= 2 && clean.length() <= 120
                && !clean.matches(".*[\\x00-\\x1F<>].*");
    }

    static String first(String fullName) {
        String clean = cleanName(fullName); int space = clean.indexOf(' ');
        return space < 0 ? clean : clean.substring(0, space);
    }
}
