/*
 * Holds six UI labels in each of eight languages and picks one table once, when the class loads,
 * from the microedition.locale property. getString indexes that table, so every table must list
 * its labels in the same order. ShareMenuState reads ids 0 to 4.
 */
package de.brironor.state.concrete;

public final class Strings {
    private static String[] germanStrings = new String[]{
        "OK",
        "Abbrechen",
        "Senden",
        "Empfänger",
        "Nachricht",
        "Anleitung"
    };

    private static String[] englishStrings = new String[]{
        "OK",
        "Cancel",
        "Send",
        "Recipient",
        "Message",
        "Instructions"};

    private static String[] frenchStrings = new String[]{
        "OK",
        "Annuler",
        "Envoyer",
        "Destinataire",
        "Message",
        "Instructions"};

    private static String[] spanishStrings = new String[]{
        "OK",
        "Cancele",
        "Envíe",
        "Recipiente",
        "Mensaje",
        "Instrucciones"};

    private static String[] italianStrings = new String[]{
        "OK",
        "Annullamento",
        "Trasmetta",
        "Destinatario",
        "Messaggio",
        "Istruzioni"};

    private static String[] czechStrings = new String[] {
        "OK",
        "Anulovat",
        "Poslat",
        "Adresát",
        "Poselstvi",
        "Návod"};

    private static String[] polishStrings = new String[] {
        "OK",
        "Anulować",
        "Wysyłać",
        "Odbiorca",
        "Wiadomość",
        "Instrukcja"};

    private static String[] portugueseStrings = new String[] {
        "OK",
        "Cancelamento",
        "Emita",
        "Receptor",
        "Mensagem",
        "Instruções"};

    /**
     * English answers any lookup until the static block has chosen a table.
     */
    private static String[] currentStrings = Strings.englishStrings;

    static {
        initLanguage();
    }

    /**
     * Locales are matched by a lower-cased prefix, so values such as "de-DE" select German. Both
     * "cs" and "cz" select Czech, and null, "en" and any unmatched code fall back to English.
     */
    private static void selectLanguage(String iso639Code) {
        String[] languageStrings;
        if(iso639Code != null) {
            if(iso639Code.toLowerCase().startsWith("de")) {
                languageStrings = germanStrings;
            } else if(!iso639Code.toLowerCase().startsWith("en")) {
                if(iso639Code.toLowerCase().startsWith("fr")) {
                    languageStrings = frenchStrings;
                } else if(iso639Code.toLowerCase().startsWith("es")) {
                    languageStrings = spanishStrings;
                } else if(iso639Code.toLowerCase().startsWith("pt")) {
                    languageStrings = portugueseStrings;
                } else if(iso639Code.toLowerCase().startsWith("it")) {
                    languageStrings = italianStrings;
                } else if(iso639Code.toLowerCase().startsWith("cs") || iso639Code.toLowerCase().startsWith("cz")) {
                    languageStrings = czechStrings;
                } else if(iso639Code.toLowerCase().startsWith("pl")) {
                    languageStrings = polishStrings;
                } else {
                    languageStrings = englishStrings;
                }
            } else {
                languageStrings = englishStrings;
            }
        } else {
            languageStrings = englishStrings;
        }
        currentStrings = languageStrings;
    }

    private static void initLanguage() {
        selectLanguage(System.getProperty("microedition.locale"));
    }

    /**
     * id must be between 0 and 5; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String getString(int id) {
        return currentStrings[id];
    }
}
